package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.transport.ConnectionTableImpl;
import com.ibm.rmi.transport.TCPTransport;
import com.ibm.rmi.util.Interop;

import java.util.Properties;

/**
 * The ORB a user starts with org.omg.CORBA.ORBClass=com.ibm.CORBA.iiop.ORB: the IIOP ORB with
 * the factories of the IORs, profiles, streams and tables the other packages build through it.
 * Members of the ORB that other packages and plugins call are made reachable here.
 */
public class ORB extends com.ibm.rmi.iiop.ORB
{
    protected Interop initializeInteropObject()
    {
        return new Interop(this);
    }

    public static IOR createIOR(ORB orb)
    {
        return new com.ibm.rmi.IOR(orb);
    }

    /**
     * An IOR for the bootstrap object at host and port; its profile leaves the partner ORB
     * version unknown.
     */
    public static IOR createBootstrapIOR(ORB orb, String host, int port, ObjectKey key)
    {
        // The type id is left empty. The true argument makes the profile leave the partner ORB
        // version unknown.
        return new com.ibm.rmi.IOR(orb, "", new com.ibm.rmi.Profile(orb, host, port, key, true));
    }

    /**
     * A stream over data received on conn (which may be null), read with the partner version,
     * code sets and sending context of that connection.
     */
    public static CDRInputStream createCDRInputStream(ORB orb, byte[] data, int length, Connection conn)
    {
        // The cast below needs newInputStream to return a com.ibm.rmi.iiop.CDRInputStream.
        CDRInputStream in = orb.newInputStream(data, length);
        ((com.ibm.rmi.iiop.CDRInputStream) in).setConnectionInfo(conn);
        // The connection info is set before the stream is handed out, so even the first value is
        // read with the connection's version and code sets.
        return in;
    }

    public static ServiceContext createServiceContext(int id, byte[] data)
    {
        return new com.ibm.rmi.ServiceContext(id, data);
    }

    public static ConnectionTable createConnectionTable(ORB orb, TCPTransport transport)
    {
        return new ConnectionTableImpl(orb, transport);
    }

    /**
     * The template profile of the objects this ORB serves at host and port.
     */
    public static Profile createProfile(ORB orb, String host, int port)
    {
        // The object key is null: the template carries only host and port.
        return new com.ibm.rmi.Profile(orb, host, port, null);
    }

    public void createBootstrapServer(Properties props)
    {
        // Like the other pass-through members below, this only makes the inherited member
        // reachable from this type. Behaviour is that of com.ibm.rmi.iiop.ORB.
        super.createBootstrapServer(props);
    }

    public String getProperty(String key)
    {
        return super.getProperty(key);
    }

    public int getSocketQueueDepth()
    {
        return super.getSocketQueueDepth();
    }

    /**
     * A plugin registers the creator of a Current here, typically from its init.
     */
    public void registerCurrentCreator(String key, CurrentCreator creator)
    {
        super.registerCurrentCreator(key, creator);
    }

    public org.omg.CORBA.Object lookupLocalObject(Class cl, Class helperClass, IOR ior, ObjectKey key)
    {
        return super.lookupLocalObject(cl, helperClass, ior, key);
    }

    // reached by property manager plugins (DefaultPropertyManager.init)
    protected Properties readProperties(PropertyManager mgr, String[] keys, String[] dynamicKeys)
    {
        // keys are the manager's property names. dynamicKeys are those holding URLs that an applet
        // ORB makes absolute.
        return super.readProperties(mgr, keys, dynamicKeys);
    }
}
