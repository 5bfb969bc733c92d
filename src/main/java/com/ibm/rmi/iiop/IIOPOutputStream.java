/*
 * Marshals a GIOP message into the CDR buffer inherited from CDROutputStream and sends it over a
 * Connection, either whole or as a series of fragments. The sendFragment override hands the bytes
 * written so far to the connection. It then replaces the current message with an associated
 * Fragment message whose header starts the next buffer. The flags firstFragSent, lastFragSent and
 * requestCancelled, together with firstMsgType, record how far that sequence has gone, and
 * cancelRequest and cancelReply consult them before sending anything. The final send goes through
 * a writeTo overload: it either passes the message context to the channel framework or flushes the
 * raw buffer, and then refreshes the connection's timestamp.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

public class IIOPOutputStream extends CDROutputStream implements com.ibm.CORBA.iiop.IIOPOutputStream {

    /**
     * Message whose header describes the buffer. sendFragment and the cancel methods replace it
     * with associated messages, so it does not always hold the message the stream was created for.
     */
    protected Message msg;

    protected Connection conn;

    private IIOPOutputStream fIIOPOutputStream;

    /**
     * Becomes true once the first fragment has been handed to the connection; until then both
     * cancel methods return without sending.
     */
    boolean firstFragSent = false;
    /**
     * Set through lastFragSent(); once true, neither cancel method sends anything.
     */
    boolean lastFragSent = false;
    /**
     * Set after a cancel has been sent, so a second call to either cancel method returns early.
     */
    boolean requestCancelled = false;

    /**
     * Type of the message that opened the fragment sequence. It is kept because msg is replaced by
     * Fragment messages, and cancelRequest needs the original type. It stays -1 until the first
     * fragment goes out.
     */
    int firstMsgType = -1;

    OutCallDesc call;

    private static final long serialVersionUID = 0L;

    public IIOPOutputStream(ORB orb, Connection _conn) {
        super(orb);

        setConnection(_conn);
    }

    public IIOPOutputStream(ORB orb, boolean useFragmentBuf) {
        super(orb, useFragmentBuf);
    }

    /**
     * Create an output stream for the given GIOP version.
     */
    public IIOPOutputStream(ORB orb, Connection _conn, byte major, byte minor) {
        super(orb);

        setGIOPVersion(major, minor, false);
        setConnection(_conn);
    }

    /**
     * Create an output stream with the GIOP version and connection of the given input stream.
     */
    public IIOPOutputStream(IIOPInputStream inStream) {
        // Takes the GIOP version and connection from an incoming stream, so a stream built for the
        // answer uses the same version and connection.
        super(inStream.orb);

        setGIOPVersion(inStream.getGIOPMajor(), inStream.getGIOPMinor(), false);
        setConnection(inStream.getConnection());
    }

    /**
     * Getters & Setters
     */

    public final Connection getConnection() {
        return conn;
    }

    public final void setConnection(Connection c) {
        conn = c;
        // Also passes the connection to the base class, so connections should be changed only
        // through this method.
        setConnectionInfo(conn);
    }

    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    public final void setMessage(com.ibm.CORBA.iiop.Message m) {
        // The cast throws ClassCastException unless the argument is this package's Message
        // subclass.
        msg = (Message) m;
    }

    public void lastFragSent() {
        lastFragSent = true;
    }

    public boolean isFirstFragSent() {
        return firstFragSent;
    }

    public void setCall(OutCallDesc ocd) {
        call = ocd;
    }

    public OutCallDesc getCall() {
        return call;
    }

    // From CDROutputStream
    @Override
    protected void sendFragment() {
        // Advance the offset by the bytes written so far.
        offset += byteBuf.getWriteOffset();

        // Without the channel framework, leave the GIOP header out of the offset.
        if (!((ORB) orb).useChannelFramework()) {
            offset -= 16;
        }
        // Marks the message being flushed so its header announces that more fragments follow.
        msg.setFragmentToFollow(true);

        Connection c = getConnection();

        if (c == null) {
            INTERNAL in = new INTERNAL("ClientRequest without connection details", 1229125053, CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:171", in);
            throw in;
        }

        try {
            // Passing firstFragSent lets the connection treat the opening fragment differently
            // from later ones.
            c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);

            if (!firstFragSent) {
                firstMsgType = msg.getType();
                firstFragSent = true;
            }
        } catch (Exception t) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:187", t);
            throw new MARSHAL("Error sending fragment", 1229125820, CompletionStatus.COMPLETED_NO);
        }

        // Later writes become the body of a new Fragment message tied to the same request id.
        msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);

        if (!((ORB) orb).useChannelFramework()) {
            // Writes the Fragment header and request id straight into the fresh buffer. Restoring
            // startNewChunk afterwards leaves the caller's chunking state intact for the body that
            // follows.
            boolean old_startNewChunk = startNewChunk;
            startNewChunk = false; // Send fragment header as bytes even if flagged as chunked.
            msg.write(this);
            startNewChunk = old_startNewChunk;
            write_long(msg.getRequestId(), false); // Send fragment header as bytes even if flagged
                                                   // as chunked.
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "sendFragment:220", "reqId " + msg.getRequestId() + " next fragment offset_hex " + Integer.toHexString(get_offset()));
        }
    }

    /**
     * Sends a CancelRequest for a Request or LocateRequest that has started fragmenting but has
     * not finished. For example, if firstMsgType is GIOPReply, it returns without sending
     * anything.
     */
    protected void cancelRequest() {
        Connection c = getConnection();
        if (c == null) {
            INTERNAL in = new INTERNAL("ClientRequest without connection details", 1229125054, CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104L, this, "cancelRequest:238", in);
            throw in;
        }
        if (!firstFragSent || lastFragSent || requestCancelled)
            return;

        // Only requests and locate requests are cancelled.
        if (firstMsgType != Message.GIOPRequest && firstMsgType != Message.GIOPLocateRequest) {
            return;
        }
        // Discards unsent body bytes so that only the CancelRequest header goes out.
        byteBuf.reset();
        msg = msg.createAssociatedMessage((byte) Message.GIOPCancelRequest);
        if (!((ORB) orb).useChannelFramework()) {
            msg.write(this);
        }
        try {
            c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
            // Set only after a successful send; a failed send leaves the flag false and raises
            // MARSHAL.
            requestCancelled = true;
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "cancelRequest:269", ex);
            throw new MARSHAL("Error sending cancel request", 1229125821, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Ends a fragmented message that is partly sent by emitting one Fragment that carries only its
     * header and request id. A send failure is only logged, and any call that passes the guards
     * ends by throwing CancelRequestException.
     */
    protected void cancelReply() {
        Connection c = getConnection();

        if (c == null) {
            INTERNAL in = new INTERNAL("ClientRequest without connection details", 1229125055, CompletionStatus.COMPLETED_NO);
            ORBRas.orbTrcLogger.exception(4104L, this, "cancelReply:288", in);
            throw in;
        }

        if (!firstFragSent || lastFragSent || requestCancelled)
            return;

        byteBuf.reset();
        startNewChunk = false; // the fragment header goes out as bytes, in no chunk

        msg = msg.createAssociatedMessage((byte) Message.GIOPFragment);
        if (!((ORB) orb).useChannelFramework()) {
            msg.write(this);
            write_long(msg.getRequestId(), false);
        }
        try {
            c.sendFragment(this, msg.getRequestId(), msg.getType(), firstFragSent);
        } catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "cancelReply:322", ex);
        }
        // Set whether or not the send succeeded, so a later cancel call returns early.
        requestCancelled = true;

        throw new CancelRequestException();
    }

    public void writeTo(CallLink link, GIOPConnectionContext context) throws IOException {
        // Channel-framework path: the message writes its context through the link, and the context
        // is released afterwards.
        msg.writeContext(link, context, byteBuf);
        msg.getMessageContext().release();

        if (conn != null)
            conn.updateTimeStamp();
    }

    public VirtualConnection writeAsyncExceptionResponse(GIOPConnectionContext context, GIOPWriteCompletedCallback callBack,
                                                         boolean driveCallBack, int originalNsRequestID) throws IOException {
        // The cast requires the current message to be a ReplyMessage; the reply context produces
        // the VirtualConnection that is returned.
        VirtualConnection vc = ((ReplyMessage) msg).writeAsyncExceptionResponse(context, byteBuf, callBack, driveCallBack, originalNsRequestID);
        msg.getMessageContext().release();

        if (conn != null)
            conn.updateTimeStamp();

        return vc;
    }

    private void writeTo(OutputStream os, ByteBuffer buffer) throws IOException {
        msg.writeContext(os, buffer);
        msg.getMessageContext().release();

        if (conn != null)
            conn.updateTimeStamp();
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "writeTo:412");
        }
        // With the channel framework, the private overload writes the message context instead of
        // the raw bytes below.
        if (((ORB) orb).useChannelFramework()) {
            writeTo(os, byteBuf);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "writeTo:423");
            }
            return;
        }

        // The message size is set from the bytes written before the buffer is flushed.
        msg.setSize(byteBuf.getWriteOffset());

        boolean dumpAll;
        // When orb is this package's ORB, its comm-trace setting decides whether to dump;
        // otherwise the general trace flag does.
        if (orb instanceof ORB) {
            dumpAll = ((ORB) orb).CommTraceIsEnabled();
        } else {
            dumpAll = ORBRas.isTrcLogging;
        }
        if (dumpAll) {
            boolean dump = true;
            int msgType = msg.getType();
            // The dump flag passed to Trace.dump is false for a request, reply, locate or fragment
            // message that has not fragmented and whose header has not been written.
            if (!firstFragSent && !msg.headerWritten() && (msgType == Message.GIOPRequest || msgType == Message.GIOPLocateRequest || msgType == Message.GIOPReply
                                                          || msgType == Message.GIOPLocateReply || msgType == Message.GIOPFragment))
                dump = false;
            byte[] buffer = getBuffer();
            Trace.dump(Utility.getMessage("Trace.outGoing"), dump, true, buffer, buffer.length,
                       0, conn == null ? null : conn.getTransportConnection());
        }

        byteBuf.flushTo(os);

        if (conn != null)
            conn.updateTimeStamp();

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "writeTo:482");
        }
    }

    @Override
    public InputStream create_input_stream() {
        byte[] buffer = getBuffer();
        // Wraps the bytes returned by getBuffer with the same byte order and message, so the
        // written data can be read back.
        return new IIOPInputStream((ORB) orb, buffer, buffer.length, littleEndian, msg);
    }

    // Block serialization of the stream
    public Object writeReplace() throws ObjectStreamException {
        // Java serialization calls writeReplace before writing an object, so every attempt to
        // serialize an instance fails with NotSerializableException naming the class.
        throw new NotSerializableException(getClass().getName());
    }
}
