// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.channel.OutboundConnectionLink;
import com.ibm.wsspi.channel.base.ConnectionLinkBase;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The TCP link of one connection, and its connection context. One reader thread per connection
 * does every asynchronous read and calls the read callbacks; on an accepted connection it first
 * reads the bytes the discriminators look at and makes the links above ready. Synchronous reads
 * and writes are done on the caller's thread. A failed read or write closes the connection.
 */
final class TCPConnLink extends ConnectionLinkBase implements OutboundConnectionLink, TCPConnectionContext
{
    private static final WsByteBufferPoolManager pool = WsByteBufferPoolManagerImpl.getRef();

    /** Size of the buffer of the first read on an accepted connection. */
    private static final int FIRST_READ_SIZE = 4096;

    private final TCPChannel channel;
    private final ReadContext readContext = new ReadContext();
    private final WriteContext writeContext = new WriteContext();
    private SocketChannel socket = null;
    private InetSocketAddress local;
    private InetSocketAddress remote;

    /** The asynchronous read the reader thread does next, and its amount. */
    private TCPReadCompletedCallback readCallback = null;
    private long readAmount;

    TCPConnLink(TCPChannel channel, VirtualConnection vc)
    {
        this.channel = channel;
        init(vc);
    }

    public void connect(Object address) throws Exception
    {
        TCPConnectRequestContext request = (TCPConnectRequestContext) address;
        socket = SocketChannel.open();
        try {
            socket.bind(request.getLocalAddress());
            socket.socket().connect(request.getRemoteAddress(), Math.max(0, request.getConnectTimeout()));
            start(socket, false);
            getApplicationCallback().ready(vc);
        } catch (Exception e) {
            close(vc, e);
            throw e;
        }
    }

    /** Starts the reader thread of a connected or accepted socket. */
    void start(SocketChannel s, final boolean accepted) throws IOException
    {
        socket = s;
        s.socket().setTcpNoDelay(true);
        local = (InetSocketAddress) s.getLocalAddress();
        remote = (InetSocketAddress) s.getRemoteAddress();
        channel.opened(this);
        Thread reader = new Thread(() -> run(accepted), "TCP reader local=" + local + " remote=" + remote);
        reader.setDaemon(true);
        reader.start();
    }

    private void run(boolean accepted)
    {
        try {
            if (accepted) {
                if (!discriminate()) {
                    close(vc, null);
                    return;
                }
                getApplicationCallback().ready(vc);
            }
            for (;;) {
                TCPReadCompletedCallback callback;
                long amount;
                synchronized (this) {
                    while (readCallback == null && socket.isOpen())
                        wait();
                    if ((callback = readCallback) == null)
                        return;
                    readCallback = null;
                    amount = readAmount;
                }
                try {
                    readContext.fill(amount);
                } catch (IOException e) {
                    callback.error(vc, readContext, e);
                    continue;
                }
                callback.complete(vc, readContext);
            }
        } catch (Exception e) {
            close(vc, e);
        }
    }

    /**
     * Reads the first bytes of an accepted connection until the discrimination process of the
     * channel decides; they stay in the read buffers, position at their end, for the links above.
     */
    private boolean discriminate() throws IOException
    {
        WsByteBuffer buffer = pool.allocateDirect(FIRST_READ_SIZE);
        readContext.setBuffer(buffer);
        int result = 2;
        while (result == 2 && buffer.remaining() > 0) {
            if (socket.read(buffer.getWrappedByteBuffer()) < 0)
                throw new EOFException("connection closed before discrimination");
            result = channel.getDiscriminationProcess().discriminate(vc, readContext.getBuffers(), this);
        }
        return result == 1;
    }

    public void close(VirtualConnection inVC, Exception e)
    {
        vc.requestPermissionToClose(0);
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ioe) {
            // it is closed either way
        }
        channel.closed(this);
        synchronized (this) {
            notifyAll();
        }
    }

    /** The reader thread drives this link; nothing below makes it ready. */
    public void ready(VirtualConnection inVC)
    {
    }

    public void destroy(Exception e)
    {
        close(vc, e);
    }

    public Object getChannelAccessor()
    {
        return this;
    }

    public TCPReadRequestContext getReadInterface()
    {
        return readContext;
    }

    public TCPWriteRequestContext getWriteInterface()
    {
        return writeContext;
    }

    public InetAddress getRemoteAddress()
    {
        return remote.getAddress();
    }

    public int getRemotePort()
    {
        return remote.getPort();
    }

    public InetAddress getLocalAddress()
    {
        return local.getAddress();
    }

    public int getLocalPort()
    {
        return local.getPort();
    }

    public SSLConnectionContext getSSLContext()
    {
        return null;
    }

    private static ByteBuffer[] nio(WsByteBuffer[] buffers)
    {
        ByteBuffer[] result = new ByteBuffer[buffers.length];
        for (int i = 0; i < result.length; i++)
            result[i] = buffers[i].getWrappedByteBuffer();
        return result;
    }

    private static long remaining(ByteBuffer[] buffers)
    {
        long remaining = 0;
        for (int i = 0; i < buffers.length; i++)
            remaining += buffers[i].remaining();
        return remaining;
    }

    private final class ReadContext implements TCPReadRequestContext
    {
        private WsByteBuffer[] buffers = null;
        private int jitSize;

        /**
         * The timeout argument is ignored, so a synchronous read can block until the bytes arrive
         * or the connection fails. The public TCP channel applies read timeouts.
         */
        public long read(long numBytes, int timeout) throws IOException
        {
            return fill(numBytes);
        }

        /** Always left to the reader thread, which calls the callback. */
        public VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout)
        {
            // The public channel may finish a read at once and return the connection when
            // forceQueue is false. This stub always hands the read to the reader thread and
            // returns null, so the callback always comes later on that thread.
            synchronized (TCPConnLink.this) {
                readCallback = callback;
                readAmount = numBytes;
                TCPConnLink.this.notifyAll();
            }
            return null;
        }

        public void setJITAllocateSize(int size)
        {
            jitSize = size;
        }

        public void setBuffers(WsByteBuffer[] buffers)
        {
            this.buffers = buffers;
        }

        public void setBuffer(WsByteBuffer buffer)
        {
            buffers = new WsByteBuffer[] { buffer };
        }

        public WsByteBuffer[] getBuffers()
        {
            return buffers;
        }

        long fill(long numBytes) throws IOException
        {
            if (buffers == null)
                buffers = new WsByteBuffer[] { pool.allocateDirect(jitSize) };
            ByteBuffer[] target = nio(buffers);
            long wanted = numBytes > 0 ? numBytes : remaining(target);
            long total = 0;
            try {
                while (total < wanted) {
                    long n = socket.read(target);
                    if (n < 0)
                        throw new EOFException("connection closed by the peer");
                    total += n;
                }
            } catch (IOException e) {
                close(vc, e);
                throw e;
            }
            return total;
        }
    }

    private final class WriteContext implements TCPWriteRequestContext
    {
        private WsByteBuffer[] buffers = null;

        public void setBuffers(WsByteBuffer[] buffers)
        {
            this.buffers = buffers;
        }

        /**
         * The timeout is ignored here too, unlike the public channel, so a write blocks until
         * every remaining byte is sent or the socket fails.
         */
        public long write(long numBytes, int timeout) throws IOException
        {
            ByteBuffer[] source = nio(buffers);
            long total = 0;
            try {
                while (remaining(source) > 0)
                    total += socket.write(source);
            } catch (IOException e) {
                close(vc, e);
                throw e;
            }
            return total;
        }

        public VirtualConnection write(final long numBytes, final TCPWriteCompletedCallback callback, boolean forceQueue,
                                       final int timeout) throws IOException
        {
            if (!forceQueue) {
                write(numBytes, timeout);
                return vc;
            }
            ChannelFrameworkFactory.getChannelFramework().getDefaultThreadPool().execute(() -> {
                try {
                    write(numBytes, timeout);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return;
                }
                callback.complete(vc, this);
            });
            return null;
        }
    }
}
