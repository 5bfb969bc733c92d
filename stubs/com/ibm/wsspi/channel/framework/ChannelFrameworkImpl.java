// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.Discriminator;
import com.ibm.wsspi.channel.OutboundConnectionLink;
import com.ibm.wsspi.channel.base.ConnectionLinkBase;
import com.ibm.wsspi.channel.base.InboundProtocolChannel;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The channel framework: chain definitions, chain groups, and the wiring of the links of each
 * connection.
 */
final class ChannelFrameworkImpl implements ChannelFramework
{
    private final Map chains = new HashMap();
    private final Map groups = new HashMap();

    public synchronized void addChain(String chainName, Class[] factoryTypes, Map[] propertyBags)
    {
        Record[] records = new Record[factoryTypes.length];
        for (int i = 0; i < records.length; i++)
            records[i] = new Record(chainName + "." + i, factoryTypes[i], propertyBags[i]);
        chains.put(chainName, new Chain(chainName, records));
    }

    public synchronized void addChainGroup(String groupName, String[] chainNames)
    {
        Chain[] group = new Chain[chainNames.length];
        for (int i = 0; i < group.length; i++)
            group[i] = (Chain) lookup(chains, chainNames[i]);
        groups.put(groupName, group);
    }

    public synchronized ChainGroupData getChainGroup(String groupName)
    {
        final Chain[] group = (Chain[]) groups.get(groupName);
        return group == null ? null : () -> group;
    }

    public void startChainGroup(String groupName) throws ChannelException
    {
        Chain[] group = group(groupName);
        for (int i = 0; i < group.length; i++)
            group[i].start();
    }

    public void stopChainGroup(String groupName) throws ChannelException
    {
        Chain[] group = group(groupName);
        for (int i = 0; i < group.length; i++)
            group[i].stop();
    }

    public synchronized VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChannelException
    {
        Chain chain = (Chain) lookup(chains, chainName);
        chain.start();
        return chain;
    }

    public ThreadPool getDefaultThreadPool()
    {
        return ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool("ChannelFramework");
    }

    private synchronized Chain[] group(String groupName)
    {
        return (Chain[]) lookup(groups, groupName);
    }

    private static Object lookup(Map map, String name)
    {
        Object found = map.get(name);
        if (found == null)
            throw new IllegalArgumentException(name + " is not defined");
        return found;
    }

    /**
     * A channel definition; makes the channel through an instance of its factory type.
     */
    private static final class Record implements ChannelData
    {
        private final String name;
        private final Class factoryType;
        private final Map propertyBag;

        Record(String name, Class factoryType, Map propertyBag)
        {
            this.name = name;
            this.factoryType = factoryType;
            this.propertyBag = propertyBag;
        }

        public String getName()
        {
            return name;
        }

        public Class getFactoryType()
        {
            return factoryType;
        }

        public Map getPropertyBag()
        {
            return propertyBag;
        }

        /** Each chain here has one channel per layer, so no weights are configured. */
        public int getDiscriminatorWeight()
        {
            return 0;
        }

        Channel create() throws ChannelException
        {
            try {
                return ((ChannelFactory) factoryType.getDeclaredConstructor().newInstance()).create(this);
            } catch (ReflectiveOperationException e) {
                ChannelException ce = new ChannelException("cannot make channel " + name + ": " + e);
                ce.initCause(e);
                throw ce;
            }
        }
    }

    /**
     * A chain; it is also the connection factory of an outbound chain. Its channels exist while
     * it runs.
     */
    static final class Chain implements ChainData, VirtualConnectionFactory
    {
        private final String name;
        private final Record[] records;
        private Channel[] channels = null;

        Chain(String name, Record[] records)
        {
            this.name = name;
            this.records = records;
        }

        public String getName()
        {
            return name;
        }

        public com.ibm.websphere.channel.framework.ChannelData[] getChannelList()
        {
            return records;
        }

        public VirtualConnection createConnection()
        {
            return new VirtualConnectionImpl(this);
        }

        synchronized void start() throws ChannelException
        {
            if (channels != null)
                return;
            final Channel[] list = new Channel[records.length];
            for (int i = 0; i < list.length; i++) {
                list[i] = records[i].create();
                if (list[i] instanceof InboundProtocolChannel) {
                    final int at = i;
                    ((InboundProtocolChannel) list[i]).setDiscriminationProcess(
                        (vc, data, link) -> discriminate(list, at, vc, data, link));
                }
            }
            // From the top down, so that the TCP channel, which starts listening, comes last.
            for (int i = list.length - 1; i >= 0; i--)
                list[i].start();
            channels = list;
        }

        synchronized void stop() throws ChannelException
        {
            if (channels == null)
                return;
            for (int i = 0; i < channels.length; i++)
                channels[i].stop(0);
            channels = null;
        }

        /** Builds the links of an outbound connection on this (started) chain and connects. */
        void connect(VirtualConnection vc, Object address) throws Exception
        {
            Channel[] list = channels;
            ConnectionLink device = list[0].getConnectionLink(vc);
            stack(list, 1, vc, device);
            ((OutboundConnectionLink) device).connect(address);
        }

        /** The discrimination process of the channel at index at: the channel above decides. */
        private static int discriminate(Channel[] list, int at, VirtualConnection vc, Object data,
                                        ConnectionLink device)
        {
            Channel next = list[at + 1];
            int result = next instanceof Discriminator ? ((Discriminator) next).discriminate(vc, data) : 1;
            if (result == 1)
                stack(list, at + 1, vc, device);
            return result < 0 ? 2 : result;
        }

        /** Makes the links of channels from..top for the connection and stacks them on device. */
        private static void stack(Channel[] list, int from, VirtualConnection vc, ConnectionLink device)
        {
            for (int i = from; i < list.length; i++) {
                ConnectionLink link = list[i].getConnectionLink(vc);
                ((ConnectionLinkBase) device).setApplicationCallback(link);
                ((ConnectionLinkBase) link).setDeviceLink(device);
                device = link;
            }
        }
    }
}
