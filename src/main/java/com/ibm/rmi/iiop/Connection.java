package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WorkUnit;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.orb.ORBClientCallLink;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.LimitedMultiMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.portable.UnknownException;
import org.omg.IOP.CodeSets;

/**
 * The GIOP conversation over one transport connection: a socket of the pluggable transport (its
 * messages read by a ReaderPool thread through readMessage), or a channel framework link (its
 * messages handed in through processInput). Either end may send requests, as client callbacks
 * arrive over the client's own connection. Requests and locate requests received are run on the
 * ORB's thread pool; replies received complete the calls that wait for them. Fragments of a
 * message are queued by request id for the thread that reads the message; a message header that
 * spans fragments is read on the reader thread, which then reads on from the socket itself.
 */
public class Connection implements ORBConnection, GIOPConnectionInfo {

    // The connection whose request the current thread is serving.
    private static final ThreadLocal servicing = new ThreadLocal();

    private final ORB orb;
    private final ServerGIOP giop;
    private final boolean isServer;

    // pluggable transport
    private DataInputStream in;
    private OutputStream out;
    private TransportConnection tc;
    private Thread readerThread;
    /** the request id of the last message read with fragments to follow (GIOP 1.1 fragments continue it) */
    private int fragmentedRequestId;

    // channel framework
    private GIOPConnectionKey connectionKey;
    private ORBClientCallLink callLink;
    private GIOPConnectionContext channelContext;

    // guarded by this: state, calls and requests in service
    private boolean ready = false;
    private boolean closed = false;
    /**
     * Maps request id to the OutCallDesc of a call waiting for its reply. One-way requests are
     * never entered.
     */
    private final Map calls = new HashMap();
    private int inService = 0;

    // guarded by fragments: the fragment queues and the cancelled requests, by request id
    private final Map fragments = new HashMap();
    /**
     * Ids of received CancelRequests. An id stays here until doWork for that request ends.
     */
    private final Set cancelled = new HashSet();

    private Object removeToken;
    private volatile long timeStamp = System.currentTimeMillis();

    private short partnerMajor, partnerMinor, partnerExtended;
    private int charCodeSet = 0, wcharCodeSet = 0;
    private byte streamFormatVersion = 0;
    private IOR codeBaseRef;
    private short addressingDisposition;
    private boolean postInitialRequestContexts = false;
    private boolean initialContextsSent = false;

    public Connection(ORB orb, ServerGIOP giop, boolean isServer) {
        this.orb = orb;
        this.giop = giop;
        this.isServer = isServer;
        addressingDisposition = orb.getAddressingDisposition();
    }

    /**
     * An outbound channel framework connection, usable once the link calls setContext.
     */
    public Connection(ORB orb, GIOPImpl giop, GIOPConnectionKey key) {
        this(orb, giop, false);
        connectionKey = key;
    }

    public ORB getORB() {
        return orb;
    }

    // ------------------------------------------------------------------ set-up and state

    public void setStreams(InputStream in, OutputStream out, TransportConnection tc) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new BufferedOutputStream(out);
        this.tc = tc;
        setReady();
    }

    public void setChannelContext(GIOPConnection context) {
        channelContext = context;
        setReady();
    }

    public void setContext(ORBClientCallLink link, GIOPConnectionContext context) {
        callLink = link;
        channelContext = context;
        setReady();
    }

    public GIOPConnectionKey getConnectionKey() {
        return connectionKey;
    }

    /**
     * Wakes the threads blocked in waitReady.
     */
    private synchronized void setReady() {
        ready = true;
        notifyAll();
    }

    /**
     * Waits until the connection is connected; a connection closed before fails the call with
     * TRANSIENT, so that it is tried again.
     */
    private synchronized void waitReady() {
        // An interrupt ends the wait early. The check below then fails the call unless the
        // connection became ready in time.
        try {
            while (!ready && !closed)
                wait();
        } catch (InterruptedException e) {
            // the connection counts as unusable
        }
        if (!ready || closed)
            throw new TRANSIENT("Connection not usable: " + getTransportConnection(), 1229127176, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The socket connection, the client call link or the server GIOP connection.
     */
    public TransportConnection getTransportConnection() {
        if (tc != null)
            return tc;
        return callLink != null ? (TransportConnection) callLink : (TransportConnection) channelContext;
    }

    public Object getConnectionData() {
        TransportConnection t = getTransportConnection();
        return t == null ? null : t.getConnectionData();
    }

    public String getLocalHost() {
        TransportConnection t = getTransportConnection();
        return t == null ? null : t.getLocalHost();
    }

    public int getLocalPort() {
        TransportConnection t = getTransportConnection();
        return t == null ? -1 : t.getLocalPort();
    }

    public void updateTimeStamp() {
        timeStamp = System.currentTimeMillis();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public Object getRemoveToken() {
        return removeToken;
    }

    public void setRemoveToken(LimitedMultiMap.RemoveToken token) {
        removeToken = token;
    }

    /**
     * Busy while calls wait for replies or requests are in service, except the one this thread
     * serves (a servant may shut the ORB down).
     */
    public synchronized boolean isBusy() {
        // Example: a thread serving one request on this connection sees inService 1, and with no
        // waiting calls the connection is not busy.
        return !calls.isEmpty() || inService > (servicing.get() == this ? 1 : 0);
    }

    public synchronized long considerForCurrentThread() {
        if (closed)
            return -1;
        // A connection that is not yet ready counts as one unit of load.
        int load = calls.size() + inService + (ready ? 0 : 1);
        // Idle gives Long.MAX_VALUE. Otherwise more load gives a lower value, so 2 calls plus 1
        // request in service on a ready connection give Long.MAX_VALUE - 4. A closed connection
        // gives -1, below all of these.
        return load == 0 ? Long.MAX_VALUE : Long.MAX_VALUE - 1 - load;
    }

    /**
     * Closes the connection; a server end first tells the client with a CloseConnection message.
     */
    public void cleanUp() {
        if (isServer && out != null && !closed) {
            try {
                synchronized (out) {
                    // A bare 12-byte GIOP header: version 1.max, flags 0 (big-endian),
                    // CloseConnection type, and a body size of 0.
                    out.write(new byte[] { 'G', 'I', 'O', 'P', 1, orb.getMaxGIOPMinor(), 0,
                                           Message.GIOPCloseConnection, 0, 0, 0, 0 });
                    out.flush();
                }
            } catch (IOException e) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:238", e.toString());
            }
        }
        abortConnection();
    }

    public void abortConnection() {
        close(new COMM_FAILURE("Connection closed: " + getTransportConnection(), 1229127177, CompletionStatus.COMPLETED_MAYBE));
    }

    /**
     * The connection is of no use once its calls are purged.
     */
    public void purge_calls() {
        abortConnection();
    }

    /**
     * Fails the waiting calls with reason and closes the transport connection.
     */
    private void close(SystemException reason) {
        // Only the first close does the rest. Setting closed under the lock lets later calls
        // return at once and keeps register/locate from adding calls that would never be failed.
        synchronized (this) {
            if (closed)
                return;
            closed = true;
            // Releases threads in waitReady, which then throw TRANSIENT.
            notifyAll();
            for (Iterator i = calls.values().iterator(); i.hasNext(); )
                ((OutCallDesc) i.next()).fail(reason);
            calls.clear();
        }
        synchronized (fragments) {
            // Wakes getNextFragment waiters, so they see closed and fail instead of waiting out
            // their timeout.
            fragments.notifyAll();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "close:270", reason.toString(), getTransportConnection());
        // Done outside both locks. removeConnection may call back into this connection.
        TransportConnection t = getTransportConnection();
        if (t != null)
            t.removeConnection();
        if (connectionKey != null)
            orb.getTransportService().removeConnection(this);
    }

    // ------------------------------------------------------------------ client side

    public synchronized boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    /**
     * Called once a reply has shown the server received the connection's initial contexts.
     */
    public synchronized void setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    /**
     * The service contexts for a request to the IOR: on the first requests of the connection (or
     * always, with SendConnectionContexts=always) this ORB's version, the code sets negotiated with
     * the IOR's code set component (GIOP 1.1 and later) and the maximum stream format version.
     */
    public ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor) {
        boolean giop10 = major == 1 && minor == 0;
        synchronized (this) {
            // A charCodeSet of 0 means the code sets were not negotiated yet. It happens once per
            // connection, and never for GIOP 1.0, which has no code set context.
            if (charCodeSet == 0 && !giop10) {
                CodeSetComponentInfo.CodeSetContext csc = (CodeSetComponentInfo.CodeSetContext)
                    orb.getCodeSetComponentInfo().negotiate(ior.getProfile().getCodeSetComponentInfo());
                setCodeSets(csc.char_data, csc.wchar_data);
            }
            if (postInitialRequestContexts && !orb.alwaysSendConnectionContexts())
                return new ServiceContext[0];
        }
        // GIOP 1.0 requests carry no code set context.
        if (giop10)
            return new ServiceContext[] { orb.getPartnerServiceCtx(), orb.getStreamFormatVersionCtx() };
        com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
        // The code set context is a CDR encapsulation, so its byte-order octet must come before
        // the two ids.
        os.putEndian();
        os.write_ulong(charCodeSet);
        os.write_ulong(wcharCodeSet);
        ServiceContext codeSets = new com.ibm.rmi.ServiceContext(CodeSets.value, os.toByteArray());
        os.releaseBuffer();
        return new ServiceContext[] { orb.getPartnerServiceCtx(), codeSets, orb.getStreamFormatVersionCtx() };
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public void setAddressingDisposition(short addressingDisposition) {
        this.addressingDisposition = addressingDisposition;
    }

    /**
     * Sends the request and, unless it is one-way, waits for its reply (RequestTimeout).
     */
    public ClientResponse send(ClientRequestImpl request, boolean oneway) {
        waitReady();
        // A request sent again (reInvoke) waits for a new reply.
        if (!request.isFirstFragSent())
            request.setCall(null);
        // Registered before the write, because a reply may arrive before write returns. It must
        // then find its call in calls.
        OutCallDesc call = register(request);
        writeRequest(request);
        request.lastFragSent();
        // The call is removed from calls in waitForReply, whether the reply came, timed out or
        // failed.
        return oneway ? null : (ClientResponse) waitForReply(call, request.getRequestId(), orb.getRequestTimeout());
    }

    /**
     * Sends a LocateRequest and waits for the LocateReply (LocateRequestTimeout): null when the
     * object is here, the IOR it was forwarded to, or OBJECT_NOT_EXIST.
     */
    public IOR locate(int requestId, IOR ior, IOR initialIOR, byte major, byte minor, short disposition) {
        waitReady();
        LocateRequestMessage msg = new LocateRequestMessage(requestId, ior, initialIOR, major, minor, disposition);
        IIOPOutputStream os = new IIOPOutputStream(orb, this, major, minor);
        os.setMessage(msg);
        if (!orb.useChannelFramework())
            msg.write(os);
        OutCallDesc call = new OutCallDesc();
        synchronized (this) {
            // Put before the write, for the same reason as in send.
            calls.put(new Integer(requestId), call);
        }
        writeRequest(os);
        os.releaseBuffer();
        IIOPInputStream reply = waitForReply(call, requestId, orb.getLocateRequestTimeout());
        // The LocateReply status: 0 UNKNOWN_OBJECT and 4 LOC_SYSTEM_EXCEPTION both reach the
        // default branch.
        switch (reply.read_long()) {
        case 1: // OBJECT_HERE
            return null;
        case 2: // OBJECT_FORWARD
        case 3: // OBJECT_FORWARD_PERM
            IOR forward = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB) orb);
            forward.read(reply);
            return forward;
        case 5: // LOC_NEEDS_ADDRESSING_MODE
            setAddressingDisposition(reply.read_short());
            // Sent again with the addressing disposition the server asked for, reusing the same
            // request id.
            return locate(requestId, ior, initialIOR, major, minor, addressingDisposition);
        default:
            throw new OBJECT_NOT_EXIST("Locate: unknown object", 1229126532, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Writes the message marshalled so far as one fragment (or the CancelRequest that abandons a
     * request) and empties the stream for the next. The call of a request is registered with its
     * first fragment, as the server may answer before the last one.
     */
    public void sendFragment(IIOPOutputStream stream, int requestId, int msgType, boolean firstFragSent) throws IOException {
        waitReady();
        if (!firstFragSent && stream instanceof ClientRequestImpl)
            register((ClientRequestImpl) stream);
        if (msgType == Message.GIOPCancelRequest) {
            synchronized (this) {
                // A reply arriving after the cancel finds no call and is only traced.
                calls.remove(new Integer(requestId));
            }
        }
        try {
            write(stream, stream instanceof ClientRequestImpl);
        } catch (IOException e) {
            abortConnection();
            throw e;
        }
        // The stream is reused for the next fragment, so what was already sent must not be sent
        // again.
        stream.byteBuf.reset();
    }

    private OutCallDesc register(ClientRequestImpl request) {
        OutCallDesc call = request.getCall();
        if (call == null) {
            request.setCall(call = new OutCallDesc());
            if (!request.isOneWay()) {
                synchronized (this) {
                    calls.put(new Integer(request.getRequestId()), call);
                }
            }
        }
        return call;
    }

    private void writeRequest(IIOPOutputStream stream) {
        try {
            write(stream, true);
        } catch (IOException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "writeRequest:392", e);
            abortConnection();
            throw new COMM_FAILURE(e.toString(), 1229127178,
                                   stream.isFirstFragSent() ? CompletionStatus.COMPLETED_MAYBE : CompletionStatus.COMPLETED_NO);
        }
    }

    private IIOPInputStream waitForReply(OutCallDesc call, int requestId, int timeout) {
        try {
            return call.waitForReply(timeout);
        } finally {
            synchronized (this) {
                // Also runs on timeout or failure, so a late reply cannot complete a call nobody
                // waits for.
                calls.remove(new Integer(requestId));
            }
        }
    }

    /**
     * Writes a whole message (or a fragment), through the channel framework or under the output
     * lock of the socket.
     */
    private void write(IIOPOutputStream stream, boolean isRequest) throws IOException {
        // A channel framework connection has no socket streams; out and tc are null there.
        if (channelContext != null) {
            stream.writeTo(callLink, channelContext);
            return;
        }
        // One writer at a time, so that messages and fragments from concurrent threads never
        // interleave on the socket.
        synchronized (out) {
            tc.preWrite(isRequest);
            if (!isRequest)
                tc.preReply();
            stream.writeTo(out);
            out.flush();
        }
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads and processes one message; called in a loop by the connection's reader thread.
     */
    public boolean readMessage() {
        readerThread = Thread.currentThread();
        try {
            IIOPInputStream fragment = receive();
            if (fragment != null)
                queueFragment(fragment);
        } catch (Exception e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "readMessage:446", e.toString(), getTransportConnection());
            // The partner gets a MessageError before the connection is closed.
            if (e instanceof GIOPVersionException)
                sendMessageError();
            abortConnection();
        }
        // False once closed, so the reader loop stops.
        return !closed;
    }

    /**
     * Reads the next message from the socket. A fragment is returned; any other message gets its
     * header read (a header spanning fragments reads on through getNextFragment), a fragment
     * queue if fragments follow, and is processed.
     */
    private IIOPInputStream receive() throws Exception {
        byte[] header = new byte[Message.GIOPMessageHeaderLength];
        in.readFully(header);
        Message msg = Message.createMessage(header, 0);
        // The message size covers the header too. The header already read is copied to the front,
        // and only the rest is read from the socket.
        byte[] buf = new byte[msg.getSize()];
        System.arraycopy(header, 0, buf, 0, header.length);
        in.readFully(buf, header.length, buf.length - header.length);

        IIOPInputStream is;
        int type = msg.getType();
        if (type == Message.GIOPRequest) {
            is = new ServerRequestImpl(this, buf, (RequestMessage) msg, 0);
        } else if (type == Message.GIOPReply) {
            // read the header as IIOPInputStream.setUpHeader does
            is = msg.getStreamObject(orb, this, buf, Message.GIOPMessageHeaderLength);
            // that stream dumps nothing itself: dump the reply as the other messages are dumped
            if (orb.CommTraceIsEnabled())
                Trace.dump(Utility.getMessage("Trace.inComing"), true, true, buf, buf.length, 0, getTransportConnection());
            // From GIOP 1.2 on, the reply header starts with the request id. Only that id is read
            // now, while the rest waits if fragments follow.
            if (!msg.preGIOP12())
                msg.setRequestId(is.read_long());
            // Before GIOP 1.2, or with no fragments, the whole reply header is in this message and
            // is read now.
            if (msg.preGIOP12() || !msg.isFragmentToFollow())
                msg.read(is);
        } else {
            if (type == Message.GIOPLocateRequest)
                ((LocateRequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
            is = new IIOPInputStream(this, buf, msg, 0);
            // a GIOP 1.1 fragment carries no request id: it follows the message it continues
            if (type == Message.GIOPFragment && msg.preGIOP12())
                msg.setRequestId(fragmentedRequestId);
        }
        // The queue must exist before the rest of the header is read. That read may pull this
        // request's fragments, and queueFragment drops a fragment whose request has no queue.
        if (msg.isFragmentToFollow() && type != Message.GIOPFragment) {
            fragmentedRequestId = msg.getRequestId();
            synchronized (fragments) {
                fragments.put(new Integer(msg.getRequestId()), new LinkedList());
            }
            // From GIOP 1.2 on the stream read only the request id so far.
            if (!msg.preGIOP12())
                msg.read(is);
        }
        if (type == Message.GIOPFragment)
            return is;
        // Only a complete first message or a non-fragment message gets here; fragments go back to
        // readMessage or getNextFragment.
        process(is, msg, true);
        return null;
    }

    private void queueFragment(IIOPInputStream fragment) {
        Integer key = new Integer(((Message) fragment.getMessage()).getRequestId());
        synchronized (fragments) {
            LinkedList queue = (LinkedList) fragments.get(key);
            // A fragment of a request with no queue (finished, never announced, or removed in
            // doWork) is dropped.
            if (queue != null) {
                queue.addLast(fragment);
                fragments.notifyAll();
            }
        }
    }

    /**
     * Returns the next fragment of the request, waiting at most FragmentTimeout for it. On the
     * reader thread (a header that spans fragments) the fragment is read from the socket, and
     * the messages that come before it are processed.
     */
    public IIOPInputStream getNextFragment(int requestId, int msgType) {
        // The reader thread cannot wait on the queue, because it is the only thread that fills it;
        // it reads the socket itself.
        if (Thread.currentThread() == readerThread) {
            try {
                while (true) {
                    // a header read nested in this one (another request) may have queued it
                    synchronized (fragments) {
                        LinkedList queue = (LinkedList) fragments.get(new Integer(requestId));
                        if (queue != null && !queue.isEmpty())
                            return takeFragment(new Integer(requestId), queue);
                    }
                    IIOPInputStream fragment = receive();
                    Message msg = fragment == null ? null : (Message) fragment.getMessage();
                    // A GIOP 1.1 fragment always continues the message being read, as receive gave
                    // it fragmentedRequestId.
                    if (msg != null && (msg.getRequestId() == requestId || msg.preGIOP12()))
                        return fragment;
                    // A null from receive means a non-fragment message was read and already
                    // processed, so reading goes on.
                    if (msg != null)
                        queueFragment(fragment);
                }
            } catch (Exception e) {
                abortConnection();
                throw new COMM_FAILURE(e.toString(), 1229127179, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        Integer key = new Integer(requestId);
        long timeout = orb.getFragmentTimeout();
        long end = System.currentTimeMillis() + timeout;
        synchronized (fragments) {
            LinkedList queue = (LinkedList) fragments.get(key);
            try {
                // A FragmentTimeout of 0 waits without limit. Otherwise each wait is the time
                // left, so spurious wakeups do not extend the total.
                while (queue == null || queue.isEmpty()) {
                    // A null queue means the request is over or its fragments were never
                    // announced, so no fragment will come.
                    if (closed || queue == null)
                        throw new COMM_FAILURE("No fragments for request " + requestId, 1229127180, CompletionStatus.COMPLETED_MAYBE);
                    // Checked before the timeout, so a cancelled request stops at once rather than
                    // timing out.
                    if (cancelled.contains(key))
                        throw new CancelRequestException();
                    long left = end - System.currentTimeMillis();
                    if (timeout != 0 && left <= 0)
                        throw new TIMEOUT("No fragment within " + timeout + " ms", 1229127181, CompletionStatus.COMPLETED_MAYBE);
                    fragments.wait(timeout == 0 ? 0 : left);
                }
            } catch (InterruptedException e) {
                // An interrupted wait is reported as a timeout.
                throw new TIMEOUT(e.toString(), 1229127182, CompletionStatus.COMPLETED_MAYBE);
            }
            return takeFragment(key, queue);
        }
    }

    // guarded by fragments
    private IIOPInputStream takeFragment(Integer key, LinkedList queue) {
        IIOPInputStream fragment = (IIOPInputStream) queue.removeFirst();
        // After the last fragment the queue is removed, so a later message that reuses this
        // request id starts clean.
        if (!((Message) fragment.getMessage()).isFragmentToFollow())
            fragments.remove(key);
        return fragment;
    }

    /**
     * The stream of a message read by the channel framework.
     */
    public IIOPInputStream getStreamObject(byte[] buf, int bodyOffset, Message msg) throws Exception {
        return msg.getStreamObject(orb, this, buf, bodyOffset);
    }

    /**
     * Processes a message whose header has been read: requests go to the thread pool (or run
     * here), replies to the calls that wait for them.
     */
    public void processInput(IIOPInputStream is, boolean useWorkQueue) {
        process(is, messageOf(is), useWorkQueue);
    }

    /**
     * The message a stream was made for; once the header of a request was read from several
     * fragments, the stream holds the message of its last fragment.
     */
    private static Message messageOf(IIOPInputStream is) {
        return is instanceof ServerRequestImpl ? ((ServerRequestImpl) is).request : (Message) is.getMessage();
    }

    private void process(IIOPInputStream is, Message msg, boolean useWorkQueue) {
        Integer key = new Integer(msg.getRequestId());
        switch (msg.getType()) {
        case Message.GIOPRequest:
            ServerRequestImpl request = (ServerRequestImpl) is;
            try {
                // A request whose service contexts cannot be read gets its system exception reply
                // at once and never reaches the thread pool.
                request.consumeServiceContexts();
            } catch (SystemException e) {
                try {
                    writeReply(request, request.createSystemExceptionResponse(e));
                } catch (IOException ioe) {
                    abortConnection();
                }
                break;
            }
            // fall through
        case Message.GIOPLocateRequest:
            synchronized (this) {
                // Raised before the work is handed off, and lowered only in doWork's finally.
                // isBusy therefore counts the request until its reply is written or abandoned.
                inService++;
            }
            WorkUnit work = new WorkUnitImpl(giop.getRequestHandler(), this, is);
            if (useWorkQueue)
                orb.getThreadPool().startWorkerThread(work);
            else
                work.doWork();
            break;
        case Message.GIOPCancelRequest:
            synchronized (fragments) {
                // Records the cancel for writeReply, which then sends no reply. It also wakes a
                // servant blocked in getNextFragment, which then throws CancelRequestException.
                cancelled.add(key);
                fragments.notifyAll();
            }
            break;
        case Message.GIOPReply:
        case Message.GIOPLocateReply:
            OutCallDesc call;
            synchronized (this) {
                call = (OutCallDesc) calls.remove(key);
            }
            // A reply for a call that timed out, was cancelled or was never registered is only
            // traced.
            if (call != null)
                call.complete(is);
            else if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "processInput:596", "no call waits for " + msg);
            break;
        case Message.GIOPCloseConnection:
            // TRANSIENT with COMPLETED_NO, because the peer closes only connections whose requests
            // it did not start, so callers may retry.
            close(new TRANSIENT("CloseConnection received", 1229127183, CompletionStatus.COMPLETED_NO));
            break;
        default:
            close(new COMM_FAILURE("Received " + msg, 1229127184, CompletionStatus.COMPLETED_MAYBE));
        }
    }

    // ------------------------------------------------------------------ server side

    /**
     * Runs a request or locate request received on this connection and writes its reply; called
     * on a worker thread through WorkUnitImpl.
     */
    public void doWork(RequestHandler handler, IIOPInputStream is) {
        Message msg = messageOf(is);
        Integer key = new Integer(msg.getRequestId());
        // Restored in finally, because doWork may run nested on a thread already serving another
        // connection's request (processInput without a work queue).
        Object previous = servicing.get();
        servicing.set(this);
        try {
            if (msg.getType() == Message.GIOPLocateRequest)
                locateReply(handler, (LocateRequestMessage) msg);
            else
                serve(handler, (ServerRequestImpl) is);
        } catch (IOException | RuntimeException e) {
            // the reply could not be written whole (a shut-down ORB refuses the send interception
            // points, perhaps after the first fragment went out): the client learns it from the end
            // of the connection
            ORBRas.orbTrcLogger.exception(4104L, this, "doWork:627", e);
            abortConnection();
        } finally {
            servicing.set(previous);
            // Clears this request's fragment queue and cancel mark, so the request id can be
            // reused.
            synchronized (fragments) {
                fragments.remove(key);
                cancelled.remove(key);
            }
            synchronized (this) {
                inService--;
            }
        }
    }

    /**
     * Runs the request, then the subcontract's postinvoke (whose exception replaces the reply), then
     * the send interception points, and writes the reply.
     */
    private void serve(RequestHandler handler, ServerRequestImpl request) throws IOException {
        ServerResponse response;
        try {
            // Failures of the receive interception points or of the request itself both become the
            // reply.
            request.runInterceptors();
            response = handler.process(request);
        } catch (Throwable t) {
            response = exceptionResponse(request, t);
        }
        try {
            // Runs even when processing failed. An exception here replaces whatever reply was
            // built so far.
            request.callPostInvoke();
        } catch (Throwable t) {
            response = exceptionResponse(request, t);
        }
        // The send interception points may replace the response, and a null response means no
        // reply is written.
        writeReply(request, ((InterceptorManager) orb.getInterceptorManager()).sendReply(request, response));
    }

    private static ServerResponse exceptionResponse(ServerRequestImpl request, Throwable t) {
        if (t instanceof ThreadDeath)
            throw (ThreadDeath) t;
        if (t instanceof UnknownException)
            return request.createUnknownExceptionResponse((UnknownException) t);
        if (t instanceof SystemException)
            return request.createSystemExceptionResponse((SystemException) t);
        // Any other throwable reaches the client as an UnknownException wrapping it.
        return request.createUnknownExceptionResponse(new UnknownException(t));
    }

    /**
     * Writes the reply, unless the request is one-way or was cancelled.
     */
    private void writeReply(ServerRequestImpl request, ServerResponse response) throws IOException {
        boolean isCancelled;
        synchronized (fragments) {
            // A request cancelled while it ran is still fully processed, but its reply is dropped.
            isCancelled = cancelled.contains(new Integer(request.getRequestId()));
        }
        if (request.isOneWay() || response == null || isCancelled)
            return;
        ServerResponseImpl reply = (ServerResponseImpl) response;
        write(reply, false);
        reply.releaseBuffer();
        if (reply.hasInitialContexts)
            initialContextsSent = true;
    }

    /**
     * Answers a LocateRequest: OBJECT_HERE, OBJECT_FORWARD with the IOR, or UNKNOWN_OBJECT.
     */
    private void locateReply(RequestHandler handler, LocateRequestMessage request) throws IOException {
        // Kept when the request's addressing form is not supported, and the client is then asked
        // for object key addressing.
        int status = 5; // LOC_NEEDS_ADDRESSING_MODE
        IOR forward = null;
        if (!request.needsReAddressing()) {
            try {
                forward = handler.locate(request.getObjectKeyObject());
                status = forward == null ? 1 : 2;
            } catch (SystemException e) {
                // UNKNOWN_OBJECT. Nothing follows the status in the body.
                status = 0;
            }
        }
        Message reply = request.createAssociatedMessage((byte) Message.GIOPLocateReply);
        IIOPOutputStream os = new IIOPOutputStream(orb, this, request.getGIOPMajor(), request.getGIOPMinor());
        os.setMessage(reply);
        if (!orb.useChannelFramework())
            reply.write(os);
        os.write_long(request.getRequestId());
        os.write_long(status);
        if (forward != null)
            forward.write(os);
        else if (status == 5)
            os.write_short((short) 0); // object key addressing
        write(os, false);
        os.releaseBuffer();
    }

    private void sendMessageError() {
        // Any failure here is only traced; readMessage aborts the connection right after.
        try {
            IIOPOutputStream os = new IIOPOutputStream(orb, this);
            Message msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
            os.setMessage(msg);
            msg.write(os);
            write(os, false);
        } catch (Exception e) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "sendMessageError:714", e.toString());
        }
    }

    /**
     * The initial service contexts of the replies: this ORB's version, in the first reply sent
     * (or in every reply, with SendConnectionContexts=always).
     */
    public ServiceContext[] getServiceContextReplyList() {
        // Null, not an empty array, once the first reply has carried the contexts.
        return initialContextsSent && !orb.alwaysSendConnectionContexts() ? null : getConnectionServiceContexts();
    }

    public ServiceContext[] getConnectionServiceContexts() {
        return new ServiceContext[] { orb.getPartnerServiceCtx() };
    }

    // ------------------------------------------------------------------ negotiated state

    public void setPartnerVersion(short major, short minor, short extended) {
        partnerMajor = major;
        partnerMinor = minor;
        partnerExtended = extended;
    }

    public short getPartnerMajor() {
        return partnerMajor;
    }

    public short getPartnerMinor() {
        return partnerMinor;
    }

    public short getPartnerExtended() {
        return partnerExtended;
    }

    public int getCharCodeSet() {
        return charCodeSet;
    }

    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    public void setCodeSets(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte streamFormatVersion) {
        this.streamFormatVersion = streamFormatVersion;
    }

    /**
     * The partner's SendingContext (codebase) reference.
     */
    public void setCodeBaseRef(IOR ior) {
        codeBaseRef = ior;
    }
}
