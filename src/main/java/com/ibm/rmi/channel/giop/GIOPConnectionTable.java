package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.util.LimitedMultiMap;

import org.omg.CORBA.INTERNAL;

/**
 * Connection table keyed by GIOPConnectionKey; the hook ties each key's connection count and
 * recycling to the map's add and remove.
 */
public class GIOPConnectionTable extends ConnectionTableImpl
{

    public GIOPConnectionTable(ORB orb) {
        super(orb, null);
        setHook(new KeyManagementHook());
    }

    public void addConnection(GIOPConnectionKey gKey, Connection connection) {
        checkConnectionTable();
        super.addConnection(gKey,connection);
    }

    public Connection getConnection(GIOPConnectionKey gKey) {
        Connection con =  (Connection)super.getConnection(gKey);
        if (con != null) {
            // Only a hit recycles the lookup key.
            gKey.recycle();
        }
        return con;
    }     

    // These methods are overridden to make sure they are not called
    public void addConnection(ConnectionKey key, ORBConnection connection) {
        // Only the GIOPConnectionKey overloads are supported; the generic ones throw INTERNAL.
        throw new INTERNAL( "This method should not be used" );
    }

    public ORBConnection getConnection(ConnectionKey key) {
        throw new INTERNAL( "This method should not be used" );
    }

    public void removeConnection(ConnectionKey key) {
        throw new INTERNAL( "This method should not be used" );
    }

    static class KeyManagementHook extends LimitedMultiMap.Hook {

        protected void add(Object key, Object value, int index) {
            // Only the key stored first (index 0) counts a connection. A duplicate key is not
            // recycled: the caller goes on using it to connect, and its Connection keeps it.
            if (index == 0) {
                ((GIOPConnectionKey)key).addConnection();
            }
        }

        protected void remove(Object key, Object value, int index) {
            // Only the first key is both uncounted and recycled.
            if (index == 0) {
                ((GIOPConnectionKey)key).removeConnection();

                ((GIOPConnectionKey)key).recycle();
            }       
        }   
    }
}
