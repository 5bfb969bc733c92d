// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.base.InboundProtocolChannel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionImpl;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The TCP channel at the bottom of a chain. Inbound, it listens and gives every accepted socket a
 * link with its own reader thread; outbound, it gives each connection a link that connects. It
 * keeps its open links, so that stopping the channel closes them.
 */
final class TCPChannel extends InboundProtocolChannel
{
    private final Set links = ConcurrentHashMap.newKeySet();
    private ServerSocketChannel server = null;

    TCPChannel(ChannelData data)
    {
        super(data);
    }

    public ConnectionLink getConnectionLink(VirtualConnection vc)
    {
        return new TCPConnLink(this, vc);
    }

    /**
     * A channel configured with a "port" binds it and starts accepting; the bound port is in
     * "listeningPort" when this returns.
     */
    public void start() throws ChannelException
    {
        Map bag = getConfig().getPropertyBag();
        String host = (String) bag.get("hostname");
        String port = (String) bag.get("port");
        if (port == null)
            return;
        try {
            server = ServerSocketChannel.open();
            server.bind("*".equals(host) ? new InetSocketAddress(Integer.parseInt(port))
                                         : new InetSocketAddress(host, Integer.parseInt(port)));
        } catch (IOException e) {
            stop(0);
            ChannelException ce = new ChannelException("cannot listen on " + host + ":" + port + ": " + e);
            ce.initCause(e);
            throw ce;
        }
        int listeningPort = server.socket().getLocalPort();
        bag.put("listeningPort", String.valueOf(listeningPort));
        Thread acceptor = new Thread(this::accept, "TCP acceptor port=" + listeningPort);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept()
    {
        while (server.isOpen()) {
            try {
                new TCPConnLink(this, new VirtualConnectionImpl()).start(server.accept(), true);
            } catch (IOException e) {
                // The listener was closed by stop, or this one connection failed.
            }
        }
    }

    public void stop(long millisec)
    {
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
            // it is closed either way
        }
        for (Object link : links)
            ((TCPConnLink) link).close(null, null);
    }

    void opened(TCPConnLink link)
    {
        links.add(link);
    }

    void closed(TCPConnLink link)
    {
        links.remove(link);
    }
}
