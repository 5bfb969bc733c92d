// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Writes of a TCP connection: each write sends what remains (position to limit) of the buffers
 * set before it. A failed write closes the connection.
 */
public interface TCPWriteRequestContext
{
    void setBuffers(WsByteBuffer[] buffers);

    /** Writes on the calling thread and returns the number of bytes written. */
    long write(long numBytes, int timeout) throws IOException;

    /**
     * Writes on the calling thread unless forceQueue is set; then a pool thread writes and calls
     * the callback.
     *
     * @return the connection when the write was done before returning and no callback will come,
     *         null when the callback will be called
     */
    VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout)
        throws IOException;
}
