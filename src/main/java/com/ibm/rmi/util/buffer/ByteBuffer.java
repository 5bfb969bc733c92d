package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.BufferPool;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The growable buffer a CDR output stream writes into. The first array may come from a buffer
 * pool; it goes back there on release.
 */
public class ByteBuffer
{
    /**
     * A write offset remembered in the buffer, valid until the buffer is reset.
     */
    public static final class Position
    {
        final int offset;

        Position(int offset)
        {
            this.offset = offset;
        }
    }

    private final BufferPool pool;
    private byte[] buf;
    private int count;

    /**
     * @param pool the pool to take the first array from, or null for a new array of size bytes
     */
    public ByteBuffer(BufferPool pool, int size)
    {
        this.pool = pool;
        // With a pool the first array is whatever the pool hands out, and size is ignored; without
        // one the array is exactly size bytes.
        buf = pool != null ? pool.getBuffer() : new byte[size];
    }

    public int getWriteOffset()
    {
        return count;
    }

    /**
     * The number of bytes held.
     */
    public int getSize()
    {
        return count;
    }

    public Position getWritePosition()
    {
        return new Position(count);
    }

    /**
     * Empties the buffer; the array is kept.
     */
    public void reset()
    {
        count = 0;
    }

    public void write(byte b)
    {
        // Grows only when the array is full, so most single-byte writes cost no check beyond this
        // comparison.
        if (count == buf.length)
            grow(1);
        buf[count++] = b;
    }

    public void write(byte[] data, int off, int len)
    {
        // Grows only when the new bytes would run past the end of the array.
        if (count + len > buf.length)
            grow(len);
        System.arraycopy(data, off, buf, count, len);
        count += len;
    }

    /**
     * Overwrites a byte already written.
     */
    public void setByte(int offset, byte b)
    {
        // The offset should be below getWriteOffset(); a byte set beyond it is not counted and the
        // next write overwrites it.
        buf[offset] = b;
    }

    private void grow(int needed)
    {
        // Doubles the array, or grows to exactly what is needed if that is more: a 16-byte array
        // holding 10 bytes, given 20 more, becomes max(32, 30) = 32 bytes.
        byte[] bigger = new byte[Math.max(2 * buf.length, count + needed)];
        System.arraycopy(buf, 0, bigger, 0, count);
        // The pool array is handed back only after its bytes have been copied out, because the
        // pool may give it to another user.
        if (pool != null)
            pool.returnBuffer(buf);
        buf = bigger;
    }

    public void flushTo(OutputStream out) throws IOException
    {
        out.write(buf, 0, count);
    }

    public byte[] toByteArray()
    {
        byte[] copy = new byte[count];
        System.arraycopy(buf, 0, copy, 0, count);
        return copy;
    }

    /**
     * A copy of the bytes written since the given position (none if the buffer was emptied since).
     */
    public byte[] toByteArrayFrom(Position from)
    {
        // A position taken before a reset can lie past count; clamping it yields an empty copy
        // instead of a negative array length.
        int start = Math.min(from.offset, count);
        byte[] copy = new byte[count - start];
        System.arraycopy(buf, start, copy, 0, copy.length);
        return copy;
    }

    /**
     * Gives the array back to the pool; the buffer is left empty, so a second release gives
     * nothing back.
     */
    public void release()
    {
        if (pool != null)
            pool.returnBuffer(buf);
        buf = new byte[0];
        count = 0;
    }
}
