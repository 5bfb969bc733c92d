package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;

import org.omg.CORBA.CompletionStatus;

/**
 * GIOP input stream that reads a message across fragments. Fragments come from the channel
 * connection context, the read context, or the Connection, in that order of preference.
 */
public class IIOPInputStream extends CDRInputStream implements com.ibm.CORBA.iiop.IIOPInputStream
{
    // This class is essentially never serialized, but in any case we set serialVersionUID to 0.
    private static final long serialVersionUID = 0;
    
    private static final String CLASS = IIOPInputStream.class.getName();

    protected Connection conn;

    protected Message msg;
    
    /**
     * Stays true until processNextBuffer loads a following fragment.
     */
    boolean firstFragment = true;

    /**
     * @return the message object
     */
    public final com.ibm.CORBA.iiop.Message getMessage() {
        return msg;
    }

    protected boolean isFirstFragment() {
        return firstFragment;
    }

    public IIOPInputStream()
    {
    }
    
    public IIOPInputStream(com.ibm.rmi.ORB orb)
    {
        super(orb,null,0);      
    }

    public IIOPInputStream(ORB orb,Connection conn)
    {
        super(orb, null,0);
        this.conn = conn;
    }

    /**
     * Constructs a marshaling stream whose first buffer is already read in.
     * This buffer is included as part of the input stream. The position after
     * the given size will define the bounds of this buffer. The given Message
     * must already be initialized, but its bodyOffset is not yet known.
     */
    public IIOPInputStream(ORB orb, byte[] buf, int size, boolean littleEndian, Message msg)
    {
        super(orb,buf,size,littleEndian);
        this.msg = msg;

        // Set up version prior to further reading
        setGIOPVersion(msg.getGIOPMajor(), msg.getGIOPMinor(), true);

        logCommTrace(buf, size, 0);
    }

    public IIOPInputStream(ORB orb, byte[] buf, int size, boolean littleEndian)
    {
        super(orb,buf, size, littleEndian);

        logCommTrace(buf, size, 0);
    }

    /**
     * Constructs a marshaling stream whose first buffer is already read in.
     * This buffer is included as part of the input stream. The position after
     * the given size will define the bounds of this buffer.
     */
    public IIOPInputStream(Connection conn, byte[] buf,  Message msg, int size) throws IOException
    {
        this(conn.getORB(), conn);
        setUpHeader(buf, msg, size);
        if (conn != null) conn.updateTimeStamp();

        // this.size now holds the message size plus the first buffer size, and the dump starts at
        // the first buffer's end.
        logCommTrace(buf, this.size, size);
    }

    public byte[] readHeader(Message inMessage, byte[] prefix, GIOPReadContext giopReadContext, TransportConnection tc) {

        // This must be set before setUpHeader, so that the whole header is read at once even when
        // fragments follow.
        this.useCFW = true;
        this.giopReadContext = giopReadContext;
        setUpHeader(prefix,inMessage,0);
        // The body offset is only known once the header has been read.
        // Where the body begins in the buffer returned: when the header ended in a later fragment,
        // that fragment's buffer, so the message takes on its size and flags.
        if (!firstFragment) {
            inMessage.setSize(size);
            inMessage.setFragmentToFollow((buf[start + 6] & 2) != 0);
        }
        inMessage.setBodyOffset(index);

        Trc.info("reqId=", inMessage.getRequestId(), " buffer length="
                ,buf.length, " bodyOffset ="
                ,inMessage.bodyOffset, CLASS, "readHeader:180");

        boolean printLogs = false;
        // An ORB of this package uses its own comm-trace switch; any other ORB falls back to the
        // global trace flag.
        if(orb instanceof ORB)
            printLogs = ((ORB)orb).CommTraceIsEnabled();
        else
            printLogs = com.ibm.CORBA.ras.ORBRas.isTrcLogging;

        if(printLogs)
            Trace.dump(
                Utility.getMessage("Trace.inComing")
                ,dumpMsgHeader, dumpBuffer, buf, size, offset, tc);

        return buf;
    }

    public byte[] readWholeHeader(Message inMessage, byte[] prefix, TransportConnection tc) {

        this.useCFW = true;
        setUpHeader(prefix,inMessage,0);
        inMessage.setBodyOffset(get_offset());

        Trc.info("reqId=", inMessage.getRequestId(), " buffer length="
                ,buf.length, " bodyOffset ="
                ,inMessage.bodyOffset, CLASS, "readWholeHeader:207");

        boolean printLogs = false;
        if(orb instanceof ORB)
            printLogs = ((ORB)orb).CommTraceIsEnabled();
        else
            printLogs = com.ibm.CORBA.ras.ORBRas.isTrcLogging;

        if(printLogs)
            Trace.dump(
                Utility.getMessage("Trace.inComing")
                ,dumpMsgHeader, dumpBuffer, buf, size, offset, tc);

        return buf;
    }

    /**
     * Constructs a stream whose first buffer is already read in.
     */
    public IIOPInputStream(Connection conn, byte[] firstBuffer, Message msg, int firstBufSize, int bodyOffset)
    {
        this(conn.getORB(), conn);
        initMsgData(firstBuffer, msg, firstBufSize);
        // This replaces the index that initMsgData placed just past the header.
        index = bodyOffset;
    }

    private void initMsgData(byte[] firstBuffer, Message msg,
            int firstBufSize)
    {
        buf = firstBuffer;
        markBuf = firstBuffer;
        
        this.msg = msg;
        
        setGIOPVersion(this.msg.getGIOPMajor(),
            this.msg.getGIOPMinor(), true);

        littleEndian = this.msg.isLittleEndian();
        // Example: getSize 100 with firstBufSize 8 gives size 108, start 8 and index 8 + 12 = 20.
        size = this.msg.getSize() + firstBufSize;

        // Calculate where the actual data starts.

        this.start = firstBufSize;
        this.index = firstBufSize + Message.GIOPMessageHeaderLength;
    }

    /**
     * Set up the IIOP Input stream with the message header information.
     */
    private void setUpHeader(byte[] firstBuffer, Message msg, int firstBufSize) {
        initMsgData(firstBuffer, msg, firstBufSize);

        int type = msg.getType();
        // For GIOP 1.2 and later, the request id is read first. The rest of the header is read now
        // only when using the channel framework, or when this is a whole non-fragment message. A
        // non-fragment message with fragments to follow defers it and turns off the header dump.
        if (!msg.preGIOP12() && (type == Message.GIOPRequest || type == Message.GIOPReply || 
            type == Message.GIOPLocateRequest || type == Message.GIOPLocateReply || type == Message.GIOPFragment)) {
            msg.setRequestId(read_long());
            // delay reading the rest of the header until we've sorted out where to direct it
            if(useCFW)
            	msg.read(this);
            else if(!msg.isFragmentToFollow() && type != Message.GIOPFragment)
                msg.read(this);            
            else if(type != Message.GIOPFragment)
                dumpMsgHeader = false;
        } else {
            msg.read(this);
        }
    }

    /*
     * The input stream can be created either on the client or the server side without set up a
     * connection right away.  But before starting the actual marshalling, an instance of
     * connection needs to be set.
     */
    public final Connection getConnection() {
         return conn;
    }

    /**
     * conn must not be null; the stream also takes on the connection's ORB.
     */
    public final void setConnection(Connection conn) {
        this.conn = conn;
        this.orb = conn.getORB();
    }

    private GIOPConnectionContext giopConnCtx = null;
    private GIOPReadContext giopReadContext = null;
    private boolean useCFW = false;
    
    public void setGIOPConnectionContext(GIOPConnectionContext giopConnCtx)
    {
        this.giopConnCtx = giopConnCtx;
    }

    /*
     *    Method getNextBuffer
     *
     *    Gets the next buffer in a fragmented request.
     */
    public void getNextBuffer() {
        // set the offset to the errant fragment header, put us past the fragment header (end) of buffer.
        offset += (index - start);
        // The new buffer's index starts past the fragment header: the 12-byte GIOP header and, from
        // GIOP 1.2 on, the 4-byte request id. Taking that off here offsets it.
        offset -= fragmentHeaderLength();

        // Streams peeked during a mark are replayed first, after a reset, or while still marked,
        // before any new fragment is fetched.
        if(resetCalled && peekedStream.size() > 0) {
            is = (CDRInputStream)peekedStream.removeFirst();
            if(peekedStream.size() == 0)
                resetCalled = false;
        } else if(markSet && (++peeksWhenMarked < peekedStream.size()) ) {
            is = (CDRInputStream)peekedStream.get(peeksWhenMarked);
        } else {
            if(null != giopConnCtx)
            {
                try
                {
                    int reqId = msg.getRequestId();
                    WsByteBuffer[] bufs = giopConnCtx.getNextFragment(reqId);
                    byte[] buf = WsByteBufferUtils.asByteArray(bufs);
                    if(null == buf)
                    {
                        String s = "Null buffer returns for next fragment";
                        Trc.ffdc(s, CLASS, "getNextBuffer:353");
                        throw new org.omg.CORBA.INTERNAL(s,
                                                1229125059, 
                                                org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                    }
                    // A fragment from this source is not kept in peekedStream, so a mark cannot
                    // span it.
                    if(markSet) { // we don't handle this yet..                        
                        WsByteBufferUtils.releaseBufferArray(bufs);
                        throw new org.omg.CORBA.INTERNAL("mark set over fragment boundary!"
                        +"\tnot implemented yet");
                    }
                    processNextBuffer(bufs);
                    return;
                } catch (org.omg.CORBA.TIMEOUT exTo)
                {
                    Trc.warn("Timed out waiting for next fragment", CLASS, "getNextBuffer:368");
                    throw exTo;
                } catch (Exception e)
                {
                    Trc.ffdc(e, CLASS, "getNextBuffer:371");
                    throw new org.omg.CORBA.INTERNAL(e.toString(),
                                            1229125060,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
            }
            else if(null == conn)
            {
                if(null != giopReadContext)
                {
                    try
                    {
                    byte[] buf = giopReadContext.getNextBuffer(msg.getRequestId(), this);
                    if(null == buf)
                    {
                        String s = "Null buffer returns for next fragment";
                        Trc.ffdc(s, CLASS, "getNextBuffer:390");
                        throw new org.omg.CORBA.INTERNAL(s,
                                                1229125059, 
                                                org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                    }
                    processNextBuffer(buf, 0, buf.length);
                    return;
                    } catch (org.omg.CORBA.TIMEOUT exTo)
                    {
                        Trc.warn("Timed out waiting for next fragment", CLASS, "getNextBuffer:405");
                        throw exTo;

                    } catch (Exception e)
                    {
                        Trc.ffdc(e, CLASS, "getNextBuffer:408");
                        throw new org.omg.CORBA.INTERNAL(e.toString(),
                                                1229125060, 
                                                org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                    }
                }
                else
                {
                    Trc.ffdc("Client response without connection details", CLASS, "getNextBuffer:416");
                    throw new org.omg.CORBA.INTERNAL("ClientResponse without connection details", 
                            1229125052, 
                            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
                }
            }
            // wait for the next one
            is = conn.getNextFragment(msg.getRequestId(),msg.getType());
            // Fetched streams are kept only while a mark is set, so reset can replay them.
            if(markSet)
                peekedStream.add(is);
        }

        // Save the msg so it's available at a large level
        // without polluting the signature
        msg = ((IIOPInputStream)is).msg;
        processNextBuffer(is.buf, is.start, is.size);
    }

    private void processNextBuffer(byte[] buf, int start, int size) {
        fragmentCount++;

        firstFragment = false;

        this.buf = buf;

        this.start = start;
        this.index = start + fragmentHeaderLength();
        this.size = size;
        
        Trc.info("reqId", msg.getRequestId(), "new frag offset_hex"
                ,Trc.hex(this.get_offset()), CLASS, "processNextBuffer:451");
    } 

    private void processNextBuffer(WsByteBuffer[] bufs) {
        fragmentCount++;

        firstFragment = false;

        buf = WsByteBufferUtils.asByteArray(bufs);
        // The pooled buffers are released right after conversion and are not used again.
        WsByteBufferUtils.releaseBufferArray(bufs);
        this.start = 0;
        this.index = start + fragmentHeaderLength();
        this.size = buf.length;
        
        Trc.info("reqId", msg.getRequestId(), "new frag offset_hex"
                ,Trc.hex(this.get_offset()), CLASS, "processNextBuffer:468");
    } 

    /**
     * The header of a Fragment: the GIOP header and, from GIOP 1.2 on, the request id.
     */
    private int fragmentHeaderLength() {
        return Message.GIOPMessageHeaderLength + (msg.preGIOP12() ? 0 : 4);
    }

    // member variables to indicate marks & resets
    private int markOffset;
    private int markStart;
    private int markIndex;
    private int markSize;
    private Message markMsg;
    private boolean markFirstFragment;
    private byte[] markBuf;
    private CDRInputStream is;
    private int fragmentCount;
    private int markFragmentCount;
    private long markBlockLength;
    private java.util.LinkedList peekedStream;
    private boolean markSet;
    private boolean resetCalled;
    private int peeksWhenMarked;

	/**
	 * Saves all position state. The returned index is the token that reset(int) checks.
	 */
	public int mark() {
        markOffset = offset;
        markStart = start;
        markIndex = index;
        markSize = size;
        markMsg = msg;
        markFirstFragment = firstFragment;
        markBuf = buf;
        markFragmentCount = fragmentCount;

        // save any and all input streams in a list
        markBlockLength = blockLength;
        // The list holds the stream current at the mark at its head, followed by streams fetched
        // while marked.
        if(peekedStream == null) {
            peekedStream = new java.util.LinkedList();
            peekedStream.add(is);        
        } else {

            // On a second mark, streams before the current one are dropped. If the current one is
            // not found, n stays -1 and nothing is removed.
            if(markSet) {
                // we have to walk this linked list and see
                // if the last stream has been removed..
                int n = -1;
                int sz = peekedStream.size()-1;
                for(int i = sz; i>=0; i--) {
                    if(is == peekedStream.get(i)){
                        n = i;
                        break;
                    }
                }
                for(int i=0;i<n;i++){
                    peekedStream.removeFirst();
                    peeksWhenMarked--;
                }
            } else {
                peekedStream.addFirst(is);
            }
        }
        resetCalled = false;
        markSet = true;
        return index;
    }
    
    public void reset(int mark) {
        // Only the latest mark's index is accepted, and only once; the mark is consumed, so a
        // second reset without a new mark throws MARSHAL.
        if(mark == markIndex && markSet == true)
        {
            buf = markBuf;
            offset = markOffset;
            start = markStart;
            index = markIndex;
            size = markSize;
            msg = markMsg;
            firstFragment = markFirstFragment;
            fragmentCount = markFragmentCount;
            is = (CDRInputStream)peekedStream.removeFirst();
            blockLength = markBlockLength;
            markSet = false;
            peeksWhenMarked = 0;
            // This makes getNextBuffer replay the remaining peeked streams before fetching new
            // ones.
            resetCalled = true;
        }
        else 
            throw new org.omg.CORBA.MARSHAL( "Stream reset error",  1229125823,  CompletionStatus.COMPLETED_NO);
    }
    
    public void reset() {
        reset( markIndex);
    }

    /**
     * Reading past the end of this stream's buffer is always an error.
     */
    protected void grow(int index, int alignment) {
        throw new org.omg.CORBA.MARSHAL("Read beyond end of input stream", 
            1229125844,
            org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);

    }

    //
    // Logging comm trace
    //
    boolean dumpBuffer = true;
    boolean dumpMsgHeader = true;

    /**
     * Dumps the message header but not the buffer, from the current buffer's start.
     */
    protected void logCommTrace() {
        dumpBuffer = false;   
        dumpMsgHeader = true;         
        logCommTrace(buf, size, start);
    }

    private void logCommTrace(byte[] buf, int size, int start) {

        // orb must be this package's ORB; a stream without connection dumps none.
        if(((ORB)orb).CommTraceIsEnabled())
            Trace.dump(
                Utility.getMessage("Trace.inComing")
                ,dumpMsgHeader, dumpBuffer, buf, size, start, conn == null ? null : conn.getTransportConnection());
    }


    //
    // IIOPInputStream writeReplace
    //
    public Object writeReplace() throws java.io.ObjectStreamException {
        // Serializing this stream always fails, whatever serialVersionUID says.
        throw new java.io.NotSerializableException(getClass().getName());
    }

}
