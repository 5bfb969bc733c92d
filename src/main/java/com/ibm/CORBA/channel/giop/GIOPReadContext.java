/*
 * Acts as an InputStream and as a TCP read request and completion callback, but overrides the
 * direct read and buffer-access methods of those types as final methods. Each of these throws
 * UnsupportedOperationException, so no subclass can turn them back on. The only data path left to
 * subclasses is getNextBuffer, which returns bytes for a request id and fragment context.
 */
package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.io.InputStream;

public abstract class GIOPReadContext extends InputStream implements TCPReadRequestContext,
        TCPReadCompletedCallback
{
    /**
     * Any failure reaches the caller as a checked Exception. How fragmentContext is read is left
     * to the implementation.
     */
    public abstract byte[] getNextBuffer(int requestId, Object fragmentContext) throws Exception;
    
    /**
     * InputStream's bulk read methods build on read() by default, so they throw as well unless a
     * subclass overrides them.
     */
    public final int read() throws IOException
    {
        throw new UnsupportedOperationException("read should not be called directly");
    }
    
    public final long read(long numBytes, int timeout) throws IOException
    {
        throw new UnsupportedOperationException("read should not be called directly.  You should call " +
                " the read*Message methods of GIOPConnectionContext.");
    }
    
    /**
     * Blocks the asynchronous TCP read too, so a callback-driven read cannot start through this
     * object.
     */
    public final VirtualConnection read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout)
    {
        throw new UnsupportedOperationException("read should not be called directly.  You should " +
                " call the read*Message methods of GIOPConnectionContext.");
    }
    
    public final void setJITAllocateSize(int sz)
    {
        throw new UnsupportedOperationException("setJITAllocateSize should not be called directly");
    }
    
    public final boolean getJITAllocateAction()
    {
        throw new UnsupportedOperationException("getJITAllocateSize should not be called directly");
    }
    
    /**
     * The buffer getters, setters and clearBuffers all throw, so callers cannot see or swap the
     * underlying buffers directly.
     */
    public final void clearBuffers()
    {
        throw new UnsupportedOperationException("clearBuffers should not be called directly");
    }
    
    public final WsByteBuffer[] getBuffers()
    {
        throw new UnsupportedOperationException("getBuffers should not be called directly");
    }
    
    public final void setBuffers(WsByteBuffer[] bufs)
    {
        throw new UnsupportedOperationException("setBuffers should not be called directly");
    }
    
    public final WsByteBuffer getBuffer()
    {
        throw new UnsupportedOperationException("getBuffer should not be called directly");
    }
    
    public final void setBuffer(WsByteBuffer buf)
    {
        throw new UnsupportedOperationException("setBuffer should not be called directly");
    }
    
}
