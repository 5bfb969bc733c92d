// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

/**
 * Reads of a TCP connection. The bytes go into the buffers set before the read, or, when none
 * are set, into one buffer of the just-in-time size; getBuffers gives them afterwards with the
 * position at the end of the data. Timeouts of -1 and 0 mean none.
 */
public interface TCPReadRequestContext
{
    /**
     * Reads, on the calling thread, until numBytes bytes are in, or until the buffers are full
     * when numBytes is 0. End of stream is an IOException.
     */
    long read(long numBytes, int timeout) throws IOException;

    /**
     * Reads numBytes bytes and then calls the callback.
     *
     * @return the connection when the read was done before returning and no callback will come,
     *         null when the callback will be called
     */
    VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout);

    void setJITAllocateSize(int size);

    /** Null clears the buffers, so the next read allocates its own. */
    void setBuffers(WsByteBuffer[] buffers);

    void setBuffer(WsByteBuffer buffer);

    WsByteBuffer[] getBuffers();
}
