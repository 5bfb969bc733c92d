/*
 * Holds what an outbound TCP connect needs for a GIOP connection: a local and a remote socket
 * address, a connect timeout, and the virtual connection factory that the channel framework
 * returns for an outbound chain name. Each constructor hands off to the matching init overload.
 * Each init looks up the factory first, then sets the timeout, then stores the addresses. Because
 * the init overloads are protected, a subclass can call them again on an existing key. A
 * GIOPConnectionContext can be attached to the key and read back later. Subclasses define
 * equality, hashing, connection bookkeeping, connection data and recycling.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetSocketAddress;

public abstract class GIOPConnectionKey implements TCPConnectRequestContext, ConnectionKey
{
    /**
     * Null until setGIOPConnectionContext is called.
     */
    private GIOPConnectionContext connectionContext;
    private InetSocketAddress localAddress;
    private InetSocketAddress remoteAddress;
    private VirtualConnectionFactory vcFactory;
    private int connectTimeOut;
    
    /**
     * Constructor
     */
    protected GIOPConnectionKey(String tcpOutBoundChainName, String dhost, int dport, int connectTimeOut)
    {
        init(tcpOutBoundChainName, dhost, dport, connectTimeOut);
    }
    
    /**
     * Constructor
     */
    protected GIOPConnectionKey(String tcpOutBoundChainName, String shost, int sport, String dhost, int dport, int connectTimeOut)
    {
        init(tcpOutBoundChainName, shost, sport, dhost, dport, connectTimeOut);
    }
    
    /**
     * Constructor
     */
    protected GIOPConnectionKey(String tcpOutBoundChainName, InetSocketAddress saddr, InetSocketAddress daddr, int connectTimeOut)
    {
        init(tcpOutBoundChainName, saddr, daddr, connectTimeOut);
        
    }
    
    /**
     * Initializes the key with a wildcard local address.
     */
    protected void init(String tcpOutBoundChainName, String dhost, int dport, int connectTimeOut)
    {
        retrieveVirtualConnectionFactory(tcpOutBoundChainName);
        setTimeout(connectTimeOut);
        // Port 0 on the wildcard address lets the local interface and an ephemeral port be chosen
        // when the socket binds.
        localAddress = new InetSocketAddress(0);
        // InetSocketAddress tries to resolve the host name here. A failed lookup leaves an
        // unresolved address instead of throwing. A null host or a port outside 0..65535 throws
        // IllegalArgumentException.
        remoteAddress = new InetSocketAddress(dhost, dport);
    }
    
    /**
     * Initializes the key from local and remote host names and ports.
     */
    protected void init(String tcpOutBoundChainName, String shost, int sport, String dhost, int dport,
            int connectTimeOut)
    {	
        retrieveVirtualConnectionFactory(tcpOutBoundChainName);
        setTimeout(connectTimeOut);
        // The source host follows the same rules, so a null shost throws instead of giving a
        // wildcard address.
        localAddress = new InetSocketAddress(shost, sport);
        remoteAddress = new InetSocketAddress(dhost, dport);
    }
    
    /**
     * Initializes the key from local and remote socket addresses.
     */
    protected void init(String tcpOutBoundChainName, InetSocketAddress saddr, InetSocketAddress daddr, int connectTimeOut)
    {
        retrieveVirtualConnectionFactory(tcpOutBoundChainName);
        setTimeout(connectTimeOut);
        // Both addresses are kept exactly as given, so no resolution happens and nulls stay null.
        localAddress = saddr;
        remoteAddress = daddr;
    }
    
    /**
     * A timeout of 0 is stored as -1.
     */
    private void setTimeout(int to)
    {
        // Example: setTimeout(0) stores -1, so getConnectTimeout returns -1. setTimeout(5000)
        // stores 5000, and negative values are kept unchanged.
        if (to == 0){
            connectTimeOut = -1;
        } else {
            connectTimeOut = to;
        }
    }
    
    /**
     * Any exception, including one for an unknown chain name, is only logged. vcFactory then keeps
     * its earlier value, which is null on a new key, and construction still succeeds.
     */
    private void retrieveVirtualConnectionFactory(String tcpOutBoundChainName)
    {
        try
        {
            ChannelFramework cf = ChannelFrameworkFactory.getChannelFramework();
            vcFactory = cf.getOutboundVCFactory(tcpOutBoundChainName);
        } catch (Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L, this, "retrieveVirtualConenctionFactory:193", e);
        }
    }
    
    public InetSocketAddress getLocalAddress()
    {
        return localAddress;
    }
    
    public InetSocketAddress getRemoteAddress()
    {
        return remoteAddress;
    }
    
    public VirtualConnectionFactory getVirtualConnectionFactory()
    {
        return vcFactory;
    }
    
    public int getConnectTimeout()
    {
        return connectTimeOut;
    }
    
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("localAddress=");
        sb.append(localAddress);
        sb.append(", remoteAddress=");
        sb.append(remoteAddress);
        sb.append(", VirtualConnectionFactory=");
        // Prints the factory's name, or null when the lookup left no factory.
        sb.append(vcFactory == null ? null : vcFactory.getName());
        sb.append("]");
        return sb.toString();
    }
    
    public void setGIOPConnectionContext(GIOPConnectionContext conc)
    {
        // Replaces any context attached before; passing null detaches it.
        connectionContext = conc;
    }
    
    public GIOPConnectionContext getGIOPConnectionContext()
    {
        return connectionContext;
    }
    
    /**
     * The abstract redeclaration makes each concrete key define equals and hashCode instead of
     * inheriting Object's identity versions.
     */
    public abstract boolean equals(Object o);
    
    public abstract int hashCode();
    
    public abstract void addConnection();
    
    public abstract void removeConnection();
    
    public abstract Object getConnectionData();
    
    public abstract void recycle();
    
}
