/*
 * Serializes GIOP message writes onto one TCP write context. The writeMessage methods pass this
 * object to the message's own write, and the write(Message, ...) methods take the encoded buffers.
 * preWrite gets write permission from the virtual connection, the buffers are set on the device
 * context and sent, and postWrite gives permission back and wakes one thread blocked in preWrite.
 * The synchronous path calls postWrite once the send returns; the asynchronous path calls it at
 * once or later from complete or error. The plain OutputStream and TCPWriteRequestContext write
 * and buffer methods all throw UnsupportedOperationException, so callers must go through
 * writeMessage.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes GIOP messages to the underlying TCP write request context, serializing access to it.
 */
public class MessageWriter extends OutputStream implements TCPWriteRequestContext,
        TCPWriteCompletedCallback {

    private static WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

    /**
     * Device-level context that sends the bytes; buffers are set on it right before each write.
     */
    private TCPWriteRequestContext devWriteContext;

    private GIOPChannelPlugin giopPlugin;

    private GIOPConnection giopConn;

    private GIOPChannelConfig giopConfig;

    private VirtualConnection virtualConnection;

    /**
     * Callback of the asynchronous write in progress; complete and error forward to it. Each
     * asynchronous write overwrites it, and since only one write holds permission at a time there
     * is one pending callback.
     */
    private TCPWriteCompletedCallback appCallback;

    /**
     * True from a granted permission in preWrite until postWrite; waiting writers check it under
     * writeLock.
     */
    private boolean writing = false;

    /**
     * Monitor guarding writing and the wait/notify handoff between postWrite and preWrite.
     */
    private Object writeLock = new Object();

    /**
     * Constructor for MessageWriter.
     */
    public MessageWriter(VirtualConnection virtualConnection,
                         TCPWriteRequestContext devWriteContext,
                         GIOPConnection giopConn,
                         GIOPChannelConfig giopConfig,
                         GIOPChannelPlugin giopPlugin) {
        this.virtualConnection = virtualConnection;
        this.devWriteContext = devWriteContext;
        this.giopConn = giopConn;
        this.giopConfig = giopConfig;
        this.giopPlugin = giopPlugin;
    }

    public void write(int incomingByte) {
        throw new UnsupportedOperationException("write should not be called directly");
    }

    /**
     * Writes the given message synchronously.
     */
    public long writeMessage(GIOPMessageContext giopMessage, int timeoutMilliseconds) throws IOException {

        // The cast means every message given here must be a GIOPMessageContextBase, otherwise a
        // ClassCastException is thrown.
        return ((GIOPMessageContextBase) giopMessage).write(this,
                                                            timeoutMilliseconds);

    }

    /**
     * Writes the given message, possibly asynchronously.
     */
    public VirtualConnection writeMessage(GIOPMessageContext giopMessage,
                                          GIOPWriteCompletedCallback appCallback,
                                          boolean forceQueue,
                                          int timeoutMilliseconds) throws IOException {

        return ((GIOPMessageContextBase) giopMessage).write(this,
                                                            appCallback,
                                                            forceQueue,
                                                            timeoutMilliseconds);
    }

    /**
     * Synchronous write of an already encoded message: takes permission, sends amount bytes from
     * buffers within the timeout, and returns the count sent.
     */
    public long write(Message message, WsByteBuffer[] buffers, long amount, int timeout)
                                                                                        throws IOException {

        // Tracing only: logs the arguments and dumps the message buffers; with tracing on, message
        // must be a com.ibm.rmi.iiop.Message for the cast.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this, "write:166", "writeRequestContext=" + devWriteContext
                                                         + " giopConn=" + giopConn + " msg=" + message
                                                         + " buffer=" + buffers + " size=" + amount + " timeout="
                                                         + timeout);
            ((com.ibm.rmi.iiop.Message) message).dumpMessage(buffers, giopConn);
        }

        // Blocks or throws IOException before touching the device context, so the buffers of a
        // write in progress are never replaced.
        preWrite();

        devWriteContext.setBuffers(buffers);
        long amountSent;
        try {
            // Blocks up to the timeout; an exception passes on to the caller once the finally
            // block has released permission.
            amountSent = devWriteContext.write(amount, timeout);
        } finally {
            // The synchronous path always releases write permission here, also when the write
            // fails, so that a waiting writer can proceed.
            postWrite();
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this, "write:181", "written=" + amountSent);

        return amountSent;
    }

    /**
     * Asynchronous write: returns the virtual connection when the device finished at once, or null
     * when the result will arrive later through complete or error.
     */
    public VirtualConnection write(Message message,
                                   WsByteBuffer[] buffers,
                                   long amount,
                                   TCPWriteCompletedCallback appCallback,
                                   boolean forceQueue,
                                   int timeout) throws IOException {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                                      this, "write:206", "msg=" + message
                                                         + " buffer=" + buffers.toString() + " size=" + amount
                                                         + " callback=" + appCallback + " forceQueue=" + forceQueue
                                                         + " timeout=" + timeout);
            ((com.ibm.rmi.iiop.Message) message).dumpMessage(buffers, giopConn);
        }

        preWrite();
        // Set only after permission is held, so it cannot overwrite the callback of a write still
        // pending.
        this.appCallback = appCallback;

        devWriteContext.setBuffers(buffers);
        // This object, not appCallback, is given as the callback, so postWrite runs before the
        // caller is told.
        VirtualConnection vc = devWriteContext.write(amount, this, forceQueue, timeout);

        if (vc != null) {
            // write completed too fast for async processing so do post processing
            // on current thread
            postWrite();
        }
        // Otherwise permission (and writing, set by preWrite) stays held until complete or error
        // calls postWrite, which may already have run on another thread.

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this, "write:233", "vc=" + vc);

        return vc;
    }

    /**
     * The fast path takes permission at once. If it is refused and another write is marked in
     * progress, the thread waits once on writeLock for postWrite's notify, then asks again; a
     * second refusal or an interrupt becomes an IOException.
     */
    private void preWrite() throws IOException {
        boolean ok = virtualConnection.requestPermissionToWrite();
        if (!ok) {
            synchronized (writeLock) {
                try {
                    if (writing)
                        writeLock.wait();
                    // Asked again even when no wait took place because writing was false.
                    ok = virtualConnection.requestPermissionToWrite();
                } catch (InterruptedException e) {
                    throw new IOException("interrupted when waiting to write");
                }
            }
        }

        // Example: an asynchronous write holds permission; this thread waits, complete calls
        // postWrite and notify, the retry is granted and writing is set true again.
        if (!ok)
            throw new IOException("request to write denied");

        writing = true;
    }

    /**
     * Resets the connection's write state and writing together under the lock, so a waiter woken
     * by notify sees both before it retries.
     */
    private void postWrite() {
        synchronized (writeLock) {
            virtualConnection.setWriteStateToDone();
            writing = false;
            // notify wakes a single waiter, matching the one permission just freed.
            writeLock.notify();
        }
    }

    /**
     * Both raw write forms throw, so buffers cannot be sent without the permission handling in
     * preWrite and postWrite.
     */
    public long write(long amount, int timeout) throws IOException {
        throw new UnsupportedOperationException("write should not be called directly.  " +
                                                "You should call " +
                                                " the writeMessage methods of GIOPConnectionContext.");
    }

    public VirtualConnection write(long amount,
                                   TCPWriteCompletedCallback appCallback,
                                   boolean forceQueue,
                                   int timeout) {

        throw new UnsupportedOperationException("write should not be called directly.  " +
                                                "You should call " +
                                                " the writeMessage methods of GIOPConnectionContext.");
    }

    /**
     * @see com.ibm.wsspi.tcp.channel.TCPWriteRequestContext#getInterface()
     */
    public TCPConnectionContext getInterface() {
        // Returns the GIOP connection rather than the device's TCP context, so callers see the
        // GIOP layer.
        return giopConn;
    }

    /**
     * Clear the write request context's buffers.
     */
    public void clearBuffers() {
        throw new UnsupportedOperationException("clearBuffers should not be called directly");
    }

    /**
     * Get the write request context's current buffers.
     * 
     * @return WsByteBuffer[]
     */
    public WsByteBuffer[] getBuffers() {
        throw new UnsupportedOperationException("getBuffers should not be called directly");
    }

    /**
     * Set the write request context's <code>WsByteBuffer</code> array.
     * 
     * @param buffers
     */
    public void setBuffers(WsByteBuffer[] buffers) {
        throw new UnsupportedOperationException("setBuffers should not be called directly");
    }

    /**
     * Get the single write request context <code>WsByteBuffer</code>.
     * 
     * @return WsByteBuffer
     */
    public WsByteBuffer getBuffer() {
        throw new UnsupportedOperationException("getBuffer should not be called directly");
    }

    /**
     * Set the single write request context <code>WsByteBuffer</code>.
     * 
     * @param buffer
     */
    public void setBuffer(WsByteBuffer buffer) {
        throw new UnsupportedOperationException("setBuffer should not be called directly");
    }

    /**
     * @see com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback#complete(VirtualConnection,
     *      TCPWriteRequestContext)
     */
    public void complete(VirtualConnection inVC, TCPWriteRequestContext wsc) {
        // Permission is released before the caller's callback runs, so that callback can start
        // another write at once.
        postWrite(); // reset writing = false
        appCallback.complete(inVC, wsc); // invoke original callback
    }

    /**
     * @see com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback#error(VirtualConnection,
     *      TCPWriteRequestContext, IOException)
     */
    public void error(VirtualConnection inVC, TCPWriteRequestContext wsc, IOException ioe) {
        // Also released on failure; otherwise later writers would wait for a permission that is
        // never given back.
        postWrite(); // reset writing = false
        appCallback.error(inVC, wsc, ioe); // invoke original callback
    }

}
