package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.giop.GIOPOutboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBOutboundChannelFactory;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.IIOPConnectionKey;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.tcp.channel.TCPChannelFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The default IIOPChannelPlugin. It defines the chains of its ORB in the channel framework, each
 * of them TCP, GIOP and ORB channels: an outbound chain for the connections the ORB opens, and,
 * once the ORB needs a server profile, an inbound chain listening on the ORB's port, in a chain
 * group of its own. The framework is shared by all ORBs of the JVM, so the names carry the ORB's
 * instance number.
 */
public class IIOPChannelPluginImpl implements IIOPChannelPlugin
{
    private static final String CLASS = IIOPChannelPluginImpl.class.getName();

    private com.ibm.CORBA.iiop.ORB orb;
    private String namePrefix;
    private String outboundChainName;
    /**
     * Null until initTCPChainGroup runs; until then shutdown has nothing to stop.
     */
    private String chainGroupName = null;

    /**
     * Defines the outbound chain only; nothing is started and the transport is not touched.
     */
    public void init(com.ibm.CORBA.iiop.ORB orb)
    {
        this.orb = orb;
        // The framework is shared across the JVM, so every name carries the instance number.
        // Example: instance 2 gives "IIOP:O=2:Outbound".
        namePrefix = "IIOP:O=" + orb.thisInstanceNumber + ":";
        outboundChainName = namePrefix + "Outbound";
        // The outbound chain gets an empty TCP property map: it names no listening host or port.
        addChain(outboundChainName, new HashMap(), GIOPOutboundChannelFactory.class, ORBOutboundChannelFactory.class);
    }

    /**
     * Defines the inbound chain, TCP("hostname", "port") - GIOP - ORB, and its chain group. The
     * listener binds every interface ("*") unless the user named the ORB's host; port 0 lets the
     * system choose.
     */
    public void initTCPChainGroup(String host, int port)
    {
        Map tcpProperties = new HashMap();
        tcpProperties.put("hostname", orb.getUserSpecifiedLocalHost() == null ? "*" : host);
        // Chain properties are strings, so port 0 goes in as "0".
        tcpProperties.put("port", String.valueOf(port));
        String inboundChainName = namePrefix + "Inbound";
        addChain(inboundChainName, tcpProperties, GIOPInboundChannelFactory.class, ORBInboundChannelFactory.class);
        chainGroupName = namePrefix + "ChainGroup";
        // The group holds only the inbound chain, so stopping it leaves the outbound chain
        // running.
        getChannelFramework().addChainGroup(chainGroupName, new String[] { inboundChainName });
        Trc.info("chain group ", chainGroupName, " host=", host, CLASS, "initTCPChainGroup:64");
    }

    private void addChain(String chainName, Map tcpProperties, Class giopFactory, Class orbFactory)
    {
        Map giopProperties = new HashMap();
        Map orbProperties = new HashMap();
        // The GIOP and ORB channels each get their own map, both with the ORB under "ORB".
        giopProperties.put("ORB", orb);
        orbProperties.put("ORB", orb);
        // Factory order is the chain order, with TCP at the bottom. The i-th property map goes
        // with the i-th factory.
        getChannelFramework().addChain(chainName, new Class[] { TCPChannelFactory.class, giopFactory, orbFactory },
                                       new Map[] { tcpProperties, giopProperties, orbProperties });
    }

    /**
     * Work is always queued to the ORB thread pool, as ORBChannelHelper does by default.
     */
    public int getWorkQueueMode()
    {
        return QUEUE_WORK_ALWAYS;
    }

    public String getChainGroupName()
    {
        return chainGroupName;
    }

    /**
     * A key for the profile's host and port on this ORB's outbound chain. The last argument (the
     * caller passes the operation name) does not affect the key.
     */
    public GIOPConnectionKey getConnectionKey(Profile profile, ClientDelegate del, String factoryName)
    {
        // Keys name this ORB's outbound chain. Connections for the same host and port on another
        // ORB get a different key.
        return IIOPConnectionKey.create(outboundChainName, profile.getHost(), profile.getPort(),
                                        orb.getConnectTimeout());
    }

    /**
     * No data is kept for server connections, as IIOPConnectionKey keeps none for client ones.
     */
    public Object getServerConnectionData(GIOPConnectionContext context)
    {
        return null;
    }

    /**
     * Stops the inbound chain group: the listener and the connections it accepted are closed.
     */
    public void shutdown()
    {
        // No inbound chain group was ever defined.
        if (chainGroupName == null)
            return;
        try {
            getChannelFramework().stopChainGroup(chainGroupName);
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "shutdown:120");
        }
    }

    public ChannelFramework getChannelFramework()
    {
        // Looked up on every call, never held by this instance.
        return ChannelFrameworkFactory.getChannelFramework();
    }

    public int nextRequestId(GIOPConnectionContext context)
    {
        // context must be a GIOPConnection; the ids come from that connection's own counter.
        return ((GIOPConnection) context).nextRequestId();
    }
}
