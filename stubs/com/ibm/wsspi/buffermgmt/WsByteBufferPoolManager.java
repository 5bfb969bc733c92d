// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.buffermgmt;

/**
 * Hands out buffers.
 */
public interface WsByteBufferPoolManager
{
    /** A buffer of the given size, with position 0 and limit = capacity = size. */
    WsByteBuffer allocateDirect(int size);
}
