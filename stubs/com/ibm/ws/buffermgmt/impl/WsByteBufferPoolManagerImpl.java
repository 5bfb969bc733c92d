// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;

import java.nio.ByteBuffer;

/**
 * The buffer manager. Buffers are not pooled: each is a heap buffer the garbage collector
 * reclaims, so release() has nothing to do and slices may outlive the release of their parent.
 */
public final class WsByteBufferPoolManagerImpl implements WsByteBufferPoolManager
{
    private static final WsByteBufferPoolManagerImpl ref = new WsByteBufferPoolManagerImpl();

    public static WsByteBufferPoolManager getRef()
    {
        return ref;
    }

    public WsByteBuffer allocateDirect(int size)
    {
        // A heap buffer, not a direct one as the real manager's allocateDirect gives.
        return new Buffer(ByteBuffer.allocate(size));
    }

    private static final class Buffer implements WsByteBuffer
    {
        private final ByteBuffer nio;

        Buffer(ByteBuffer nio)
        {
            this.nio = nio;
        }

        public int position()
        {
            return nio.position();
        }

        public WsByteBuffer position(int newPosition)
        {
            nio.position(newPosition);
            return this;
        }

        public int limit()
        {
            return nio.limit();
        }

        public WsByteBuffer limit(int newLimit)
        {
            nio.limit(newLimit);
            return this;
        }

        public int remaining()
        {
            return nio.remaining();
        }

        public WsByteBuffer flip()
        {
            nio.flip();
            return this;
        }

        public WsByteBuffer slice()
        {
            return new Buffer(nio.slice());
        }

        public byte get(int index)
        {
            return nio.get(index);
        }

        public WsByteBuffer get(byte[] dst, int offset, int length)
        {
            nio.get(dst, offset, length);
            return this;
        }

        public WsByteBuffer put(byte[] src, int offset, int length)
        {
            nio.put(src, offset, length);
            return this;
        }

        public void release()
        {
        }

        public ByteBuffer getWrappedByteBuffer()
        {
            return nio;
        }
    }
}
