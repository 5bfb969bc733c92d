// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.buffermgmt;

import java.nio.ByteBuffer;

/**
 * A buffer handed between the channels: the java.nio.ByteBuffer operations the ORB uses, plus
 * release() to give the buffer back.
 */
public interface WsByteBuffer
{
    int position();

    WsByteBuffer position(int newPosition);

    int limit();

    WsByteBuffer limit(int newLimit);

    int remaining();

    WsByteBuffer flip();

    /** A buffer sharing the bytes from position to limit. */
    WsByteBuffer slice();

    /** The byte at an absolute index. */
    byte get(int index);

    WsByteBuffer get(byte[] dst, int offset, int length);

    WsByteBuffer put(byte[] src, int offset, int length);

    /** Gives the buffer back; releasing it again does nothing. */
    void release();

    /** The NIO buffer the TCP channel reads into and writes from. */
    ByteBuffer getWrappedByteBuffer();
}
