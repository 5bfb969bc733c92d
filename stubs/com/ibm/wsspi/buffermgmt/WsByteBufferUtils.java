// A small working replacement for the channel framework the ORB runs on in ChannelFramework mode.
package com.ibm.wsspi.buffermgmt;

/**
 * Operations on arrays of buffers.
 */
public final class WsByteBufferUtils
{
    private WsByteBufferUtils()
    {
    }

    /**
     * Bytes 0 to limit of each buffer, one after the other, whatever the positions are (they are
     * left as they were); null for a null array.
     */
    public static byte[] asByteArray(WsByteBuffer[] buffers)
    {
        if (buffers == null)
            return null;
        int size = 0;
        for (int i = 0; i < buffers.length; i++)
            size += buffers[i].limit();
        byte[] bytes = new byte[size];
        int at = 0;
        for (int i = 0; i < buffers.length; i++) {
            buffers[i].getWrappedByteBuffer().get(0, bytes, at, buffers[i].limit());
            at += buffers[i].limit();
        }
        return bytes;
    }

    /** Bytes start (inclusive) to end (exclusive) by absolute index; the position is left alone. */
    public static byte[] asByteArray(WsByteBuffer buffer, int start, int end)
    {
        byte[] bytes = new byte[end - start];
        buffer.getWrappedByteBuffer().get(start, bytes, 0, bytes.length);
        return bytes;
    }

    /** A new array: the given one (null counts as empty) with the buffer added at the end. */
    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] buffers, WsByteBuffer buffer)
    {
        return expandBufferArray(buffers, new WsByteBuffer[] { buffer });
    }

    /** A new array: the first one's buffers, then the second one's (null counts as empty). */
    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] first, WsByteBuffer[] second)
    {
        int n1 = first == null ? 0 : first.length;
        int n2 = second == null ? 0 : second.length;
        WsByteBuffer[] result = new WsByteBuffer[n1 + n2];
        if (n1 > 0)
            System.arraycopy(first, 0, result, 0, n1);
        if (n2 > 0)
            System.arraycopy(second, 0, result, n1, n2);
        return result;
    }

    public static void flip(WsByteBuffer[] buffers)
    {
        for (int i = 0; i < buffers.length; i++)
            buffers[i].flip();
    }

    /** The bytes remaining (position to limit) in all the buffers. */
    public static int lengthOf(WsByteBuffer[] buffers)
    {
        int length = 0;
        for (int i = 0; i < buffers.length; i++)
            length += buffers[i].remaining();
        return length;
    }

    public static void releaseBufferArray(WsByteBuffer[] buffers)
    {
        for (int i = 0; i < buffers.length; i++)
            buffers[i].release();
    }
}
