package com.ibm.rmi.iiop;

import java.util.ArrayList;

/**
 * A pool of byte arrays of one size, from which the CDR output streams of an ORB take their
 * first buffer; at most capacity released arrays are kept.
 */
public class BufferPool
{
    private final String name;
    private final int bufferSize;
    private final int capacity;
    private final ArrayList buffers = new ArrayList();

    public BufferPool()
    {
        this("BufferPool", CDROutputStream.getDefaultBufferSize(), 16);
    }

    public BufferPool(String name, int bufferSize, int capacity)
    {
        this.name = name;
        this.bufferSize = bufferSize;
        this.capacity = capacity;
    }

    public synchronized byte[] getBuffer()
    {
        int n = buffers.size();
        return n == 0 ? new byte[bufferSize] : (byte[]) buffers.remove(n - 1);
    }

    /**
     * Keeps an array of this pool's size for reuse; any other array is left to the collector.
     */
    public synchronized void returnBuffer(byte[] buffer)
    {
        if (buffer.length == bufferSize && buffers.size() < capacity)
            buffers.add(buffer);
    }

    public String toString()
    {
        return name + "[" + bufferSize + " bytes, " + buffers.size() + "/" + capacity + "]";
    }
}
