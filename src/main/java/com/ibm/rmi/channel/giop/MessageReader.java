package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadCompletedCallback;
import com.ibm.CORBA.channel.giop.GIOPReadContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ORB;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.iiop.IIOPOutputStream;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.MessageErrorMessage;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.TIMEOUT;

/**
 * Pick apart a collection of buffers that could contain an arbitrary series of
 * GIOP Messages. The beginning of any given collection of buffers may start
 * within a message, or a fragment, any where in the middle of the collection
 * there may be one or more complete message fragments, and the end of the
 * collection may contain the start of a message or fragment, but not the
 * entire thing. GIOPReadContext should only handle messages that are either
 * entire messages whose size is specified within the header, and entire
 * fragments of such messages.
 */
public class MessageReader extends GIOPReadContext implements NextMessageHandler {

    private static final String CLASS = MessageReader.class.getName();
    /**
     * Length of the fixed GIOP header. The size field in it counts only the bytes that follow.
     */
    private static final int GIOP_HDR_LEN = 12;

    private static WsByteBufferPoolManager bBPoolManager = WsByteBufferPoolManagerImpl.getRef();

    private static WsByteBuffer[] EMPTY = new WsByteBuffer[0];
    private static WsByteBuffer[][] EMPTY_SPARES = new WsByteBuffer[][] {
                                                                          EMPTY };
    private VirtualConnection virtualConnection;

    private GIOPReadCompletedCallback callback;

    private TCPReadRequestContext tcpContext;

    private ThreadPool threadPool;

    private GIOPChannelConfig giopConfig;

    private String threadPoolName;

    private final GIOPChannelPlugin giopPlugin;

    private final GIOPConnection giopConn;

    /**
     * Maps a request id to the monitor of a thread waiting in getNextBuffer for a fragment with
     * header data.
     */
    private HashMap headerFragments = new HashMap();

    private ORB orb;

    /**
     * Bytes of the message being read. This is also how consumeMessage hands a fragment to
     * getNextBuffer.
     */
    private byte[] msgBytes;

    private final byte[] giopHeaderBytes = new byte[GIOP_HDR_LEN];

    private Message message;

    /**
     * Index n holds a reusable array of length n.
     */
    private WsByteBuffer[][] spareBufferArrays = EMPTY_SPARES;

    /**
     * The largest array length reclaimBufferArray keeps.
     */
    private int maxBufferCount = spareBufferArrays.length - 1;

    /**
     * Unread buffers in stream order; bytesAvailable is the sum of their remaining bytes.
     */
    private WsByteBuffer[] buffers = spareBufferArrays[0];

    private int bytesAvailable;

    private boolean firstInboundMessage = false;
    /**
     * The first message, held until readMessage dispatches it.
     */
    private GIOPMessageContext firstMsg = null;

    private final boolean isServer;

    /** The thread that reads messages and deals with them (readGIOPMessage). */
    private Thread readerThread;

    /**
     * Create a new GIOPReadContext for processing inbound data on the
     * GIOPConnection associated with the given virtualConnection.
     */
    MessageReader(VirtualConnection vc,
                  TCPReadRequestContext rc,
                  GIOPConnection conn,
                  GIOPChannelConfig config,
                  GIOPChannelPlugin plugin,
                  String threadPoolName,
                  boolean isServer) {
        this.virtualConnection = vc; // used to see if we can start another read
        this.tcpContext = rc;
        this.giopConn = conn;
        this.giopConfig = config;
        this.threadPoolName = threadPoolName;
        this.giopPlugin = plugin;
        this.isServer = isServer;
    }

    public void complete(VirtualConnection inVC, TCPReadRequestContext rrc) {
        Trc.begin(CLASS, "complete:163");
        // The TCP channel calls this when an asynchronous read finishes. The read is marked done
        // and the new buffers appended before processing resumes, and any exception becomes a read
        // error for the callback.
        postRead();
        grabNewBuffers();

        try {
            startReading();
        } catch (final Exception exception) {
            Trc.warn(exception, CLASS, "complete:175");
            handleReadError(exception.toString());
        }
        Trc.complete(CLASS, "complete:179");
    }

    private boolean readGIOPMessage() throws Exception {
        Trc.begin(CLASS, "readGIOPMessage:184");
        // Recorded so getNextBuffer can tell when a header read runs on this thread and must read
        // further fragments itself.
        readerThread = Thread.currentThread();
        // If dealWithMessage returns true
        // the method reading must be continued.

        boolean readRequired = true;

        try {

                    // Peel off the WsByteBuffers that correspond to just one message
                    // leaving the rest available for the next time this method is called.

                    final WsByteBuffer[] justOneMessage = getJustOneMessage();

                    Trc.info("Got whole message: ",
                             Trc.array(justOneMessage),
                             CLASS,
                             "readGIOPMessage:189");

                    // The plugin may return the same array, a different one or null. Null means
                    // nothing is dispatched.
                    WsByteBuffer[] buffers = giopPlugin.processIncomingMsg(giopConn, justOneMessage);
                    if( buffers == justOneMessage )               Trc.info("Plugin returned same array.", CLASS,"readGIOPMessage:194");
                    else  Trc.info("Plugin returned different array:", Trc.array(buffers), CLASS,"readGIOPMessage:197");
                    if( buffers != null ) {
                       Trc.info("about to process message: ", Trc.hex(buffers), CLASS,"readGIOPMessage:201");

                       try {
                           readRequired = dealWithMessage(buffers, giopConn, giopPlugin, this, getOrb(), isServer);
                       } finally {
                           // The returned buffers are released and their array reclaimed even when
                           // dealing with the message fails.
                           releaseBufferArray(buffers);
                       }
                    } else {
                       Trc.info("Nothing to do for this message", CLASS,"readGIOPMessage:207");
                    }

            Trc.complete("readRequired=", readRequired, CLASS, "readGIOPMessage:211");
        } catch (GIOPVersionException e) {
            Trc.ffdc(e, CLASS, "readGIOPMessage:213");
            // An unsupported GIOP version is answered with a MessageError, and readRequired stays
            // true, so reading goes on.
            sendGIOPExceptionMessage(e);
        }

        return readRequired;

    }

    private static boolean dealWithMessage(WsByteBuffer[] buffers,
                                           GIOPConnection giopConn,
                                           GIOPChannelPlugin giopPlugin,
                                           NextMessageHandler nextMessageHandler,
                                           ORB orb,
                                           boolean server) throws Exception {

        Trc.begin(CLASS, "dealWithMessage:224");

        // A negative interval from the plugin is treated as 0.
        int readIntervalLimit = Math.max(0, giopPlugin.getReadInterval());

        // We deal with GIOPMessages in an iterative fashion,
        // sometimes stopping for a while to let other connections
        // have a go. If at some point we stop we need to schedule
        // a time in the future for more processing

        int readInterval = readIntervalLimit;
        // readInterval counts the processing steps left before handleNextMessageLater is asked
        // whether to go on. With a limit of 0 it is asked at the start and at every check.
        // Example: a limit of 3 gives 2, then 1 after the first check and 0 after the second, with
        // no call made.
        readInterval--;
        if (readIntervalLimit == 0) {
           readInterval = nextMessageHandler.handleNextMessageLater();
        }

        // Read in the header, keeping details about the
        // type, size and extent of the message.

        final Message message = peekGIOPHeader(buffers, new byte[GIOP_HDR_LEN]);

        final IIOPInputStream inputStream = new IIOPInputStream(orb);

        byte[] msgBytes = WsByteBufferUtils.asByteArray(buffers);

        Trc.info("Reading in header", msgBytes.length, CLASS, "dealWithMessage:236");

        msgBytes = inputStream.readHeader(message, msgBytes, (GIOPReadContext) nextMessageHandler, giopConn);

        // A GIOP 1.1 fragment carries no request id: it follows the message it continues.
        if (message.getType() == Message.GIOPFragment && message.preGIOP12())
            message.setRequestId(giopConn.fragmentedRequestId);
        else if (message.isFragmentToFollow())
            giopConn.fragmentedRequestId = message.getRequestId();

        if (readInterval-- == 0) {
           readInterval = nextMessageHandler.handleNextMessageLater();
        }

        final GIOPMessageContext messageContext = message.createMessageContext(msgBytes);

        giopPlugin.processIncomingContext(giopConn, messageContext);

        if (readInterval-- == 0) {
           readInterval = nextMessageHandler.handleNextMessageLater();
        }
        if (server) {
          giopPlugin.routeIncomingRequest(giopConn, messageContext);
        } else {
        giopPlugin.routeIncomingReply(giopConn, messageContext);
       }

        // This is false exactly when some handleNextMessageLater call returned a negative number,
        // since a negative count never reaches 0 again. This class's handler returns 0, so here it
        // is always true.
        final boolean readRequired = (readInterval >= 0);

        Trc.complete("readRequired=", readRequired, CLASS, "dealWithMessage:254");
        return readRequired;
    }

    public int handleNextMessageLater() {
        // Returning 0 lets dealWithMessage keep reading.
        return 0;
    }

    private WsByteBuffer[] getJustOneMessage ()
                    throws IOException
    {
                    // We expect that the read interface will have
                    // seen to it that we have at least one GIOP
                    // header worth of bytes to work with then
                    // we'll be read to read the whole message.

        Trc.info(bytesAvailable, " bytes available", CLASS, "ensureMessage:287");

                    // Make sure we've read in required message
                    // by looking at the result from the header.

                    final int msgSize;
                    // The header has to be copied out when fewer than 12 bytes are buffered or
                    // when it straddles the end of the first buffer. Only a first buffer holding
                    // the whole header lets the size be read in place. When enough bytes exist but
                    // are split, the requested count is zero or negative and retrieveDataNow reads
                    // nothing.
                    if (bytesAvailable < GIOP_HDR_LEN || buffers[0].remaining() < GIOP_HDR_LEN) {
                        retrieveDataNow(GIOP_HDR_LEN - bytesAvailable);
                        peekBuffersInto(buffers, giopHeaderBytes);
                        msgSize = GIOPUtil.msgSize(giopHeaderBytes);
                    } else {
                        assert(buffers[0].remaining() >= GIOP_HDR_LEN);
                        msgSize = GIOPUtil.msgSize(buffers[0]);
                    }

                    // GIOP_HDR_LEN + msgSize is used as a total below. Bounding msgSize here keeps
                    // that sum from overflowing into a negative int, and a negative size read from
                    // the header is rejected outright.
                    if (msgSize < 0 || msgSize > Integer.MAX_VALUE - GIOP_HDR_LEN) {
                        Trc.fail("Invalid GIOP message size: " + msgSize, CLASS, "ensureMessage:296");
                        throw new IOException("Invalid GIOP message size: " + msgSize);
                    }

                    Trc.info("buffers=", Trc.array(buffers), ", msgSize=", msgSize, CLASS, "ensureMessage:298");
                    // The GIOP size field counts only the bytes after the 12-byte header, so the
                    // full message needs GIOP_HDR_LEN + msgSize bytes. This blocks until they are
                    // buffered.
                    if (bytesAvailable < GIOP_HDR_LEN + msgSize) {
                        retrieveDataNow(GIOP_HDR_LEN + msgSize - bytesAvailable);
                    }

                    // Now we need to assemble an array of WsByteBuffers for this particular message
                    // leaving all the trailing buffers for
                    // the next message or fragment. If all available bytes belong to the message,
                    // we just give the buffers to the caller; otherwise the last buffer of the
                    // message may have to be split.

        WsByteBuffer[] result;

        // When the message uses every buffered byte, the whole array is handed over and replaced
        // by EMPTY, so the reader no longer refers to these buffers.
        if (GIOP_HDR_LEN + msgSize == bytesAvailable) { // All buffers required
           result = buffers;
           buffers = EMPTY;
           bytesAvailable = 0;
        } else { // Not all buffers required
           int i = 0;
           int bytesNeeded = GIOP_HDR_LEN + msgSize;
           int len= buffers[i].remaining();
           // Walks the buffers until the running total covers header plus body. On exit, i is the
           // last buffer needed and bytesNeeded is how much of it belongs to this message.
           // Example: remaining 8, 10 and 20 with a 10-byte body need 22 bytes, so i ends at 2
           // with bytesNeeded 4. This relies on the reads above having buffered at least that many
           // bytes.
           while (bytesNeeded > len) {
              bytesNeeded -= len;
              i++;
              len = buffers[i].remaining();
           }
           // We know how many buffers we need that are anything between 1,2...buffers.length-1 in number.
           // The array to hold buffers in message will be lengthed accordingly.
           result = reserveBufferArray(i+1);
           System.arraycopy(buffers, 0, result, 0, i+1);
           // Now we know how many buffers we don't need as well
           int newLength = buffers.length - result.length;
           WsByteBuffer[] remainingBuffers;
           if (bytesNeeded == len) {
              // The message ends exactly on a buffer boundary, so the leftover buffers are kept
              // whole.
              remainingBuffers = new WsByteBuffer[newLength];
              System.arraycopy(buffers, i+1, remainingBuffers, 0, newLength);
           } else { // Some of buffer[i] is required, rest not required
              // The last needed buffer is split. Its first bytesNeeded bytes stay with this
              // message and the rest becomes the first remaining buffer. In the example above, the
              // 20-byte buffer gives 4 bytes to the message and 16 to the remainder.
              remainingBuffers = new WsByteBuffer[newLength+1];
              // The slice is taken from position bytesNeeded, so it starts at the next message.
              // The flip then limits this buffer to the bytes before that point and rewinds it.
              result[i].position(bytesNeeded);
              remainingBuffers[0] = result[i].slice();
              result[i].flip();
              System.arraycopy(buffers, i+1, remainingBuffers, 1, newLength);
           }
           // The old array is cleared and offered for reuse; its buffers live on in result and
           // remainingBuffers.
           emptyBufferArray(buffers);
           buffers = remainingBuffers;
           // Keeps bytesAvailable equal to the total remaining in buffers.
           bytesAvailable -= GIOP_HDR_LEN + msgSize; // Need to adjust
        }

   return result;
    }

    /**
     * Allocate a new WsByteBuffer array of the given size.
     *
     * @param size The length of the array.
     * @return A new array, which the caller is free to change.
     */
    private WsByteBuffer[] reserveBufferArray(int size) {
        return new WsByteBuffer[size];
    }

    /**
     * Release any and all buffers found in the given array, and then
     * return the array to the list of reclaimed arrays.
     */
    private void releaseBufferArray(WsByteBuffer[] wsbb) {
        for( int i = 0; i < wsbb.length; i++ ) {
           wsbb[i].release();
        }
        emptyBufferArray(wsbb);
    }

    /**
     * Remove all references in the given array, and return it
     * to the list of reclaimed buffer arrays.
     */
    private void emptyBufferArray(WsByteBuffer[] wsbb) {
        Arrays.fill(wsbb, null);
        reclaimBufferArray(wsbb);
    }

    /**
     * Return the provided array to the list of reclaimed buffer arrays. If
     * the array is greater in length than the maximum number of spare buffer
     * arrays kept, then the array is disposed of and left to the VM to reclaim.
     */
    private void reclaimBufferArray(WsByteBuffer[] wsbb) {
        if (wsbb != null && wsbb.length <= maxBufferCount) {
           spareBufferArrays[wsbb.length] = wsbb;
        }
    }

    /**
     * getNextBuffer
     *
     * Waits for the next fragment carrying header data for the given request
     * and returns the bytes read for it; on the reader thread, reads it.
     */
   @Override
    public byte[] getNextBuffer (int requestId, final Object syncObj) throws Exception
   {
      Trc.begin1("reqId=", requestId, CLASS, "getNextBuffer:400");

      // On the reader thread, waiting would block the only thread that can read the fragment, so
      // the fragment is read directly.
      if (Thread.currentThread() == readerThread) {
         return readNextFragment(requestId);
      }

      // The default wait is in milliseconds, and an ORB of that type supplies its own. Object.wait
      // treats 0 as no time limit.
      int timeout = 300;

      if (orb instanceof com.ibm.rmi.corba.ORB) {
          timeout = ((com.ibm.rmi.corba.ORB)orb).getFragmentTimeout();
      }

      final Integer reqIdInteger = new Integer(requestId);
      // Some simple logic so that we can pause the reading of the header for all fragments
      // but only release the header when we know it is complete - two scenarios:
      //    first: header finished (without full request) --> message dispatched and reader is reset.
      //           (at this point we won't find a syncObj in in our map and we're done reading headers
      //    second: fragment contains header data --> got the syncObj and continue with header processing
      headerFragments.put(reqIdInteger, syncObj);

      // consumeMessage removes the entry put above before it notifies, so an entry still present
      // after the wait means no fragment came in time. The notify first releases a reader thread
      // paused in consumeMessage.
      synchronized (syncObj) {
          syncObj.notify();
         try {
            syncObj.wait(timeout);
         } catch (final InterruptedException interruptedException) {
            Trc.ffdc(interruptedException, CLASS, "getNextBuffer:428");
         }
         // Check if still waiting - if yes, then we have encountered a timeout, otherwise we've just been notified
         // and we've got more data.
         if (headerFragments.containsKey(reqIdInteger)) { // Then we've timed out...hence we'll timeout on the ORB too
            Trc.fail("Timed out waiting for fragment", CLASS, "getNextBuffer:436");
            throw new TIMEOUT("Timed out waiting for fragment");
         } else {
            Trc.complete("got more header data for request id=", requestId, CLASS, "getNextBuffer:443");
            // consumeMessage set msgBytes from the fragment before it notified.
            return msgBytes;
         }
      }
   }

    /**
     * Reads, on the reader thread, the next fragment of the message whose header dealWithMessage
     * reads, and deals with the messages that come before it on the connection.
     */
    private byte[] readNextFragment(int requestId) throws Exception {
        // No other thread will deliver the fragment here, so this loop reads messages itself until
        // the fragment for requestId arrives. Every other message on the connection is dealt with
        // in between, in arrival order.
        while (true) {
            final WsByteBuffer[] oneMessage = giopPlugin.processIncomingMsg(giopConn, getJustOneMessage());
            // A null from the plugin means the message needs no processing, so the next one is
            // read.
            if (oneMessage == null) {
                continue;
            }
            final byte[] bytes = WsByteBufferUtils.asByteArray(oneMessage);
            final Message header = Message.createMessage(bytes, 0);
            // GIOP 1.1 fragments carry no request id and are taken as the continuation. From 1.2
            // on, the id is the 4 bytes right after the header, read in the byte order the header
            // flags give.
            if (header.getType() == Message.GIOPFragment && (header.preGIOP12() || ByteBuffer.wrap(bytes, GIOP_HDR_LEN, 4)
                .order(header.isLittleEndian() ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt() == requestId)) {
                releaseBufferArray(oneMessage);
                Trc.complete("got more header data for request id=", requestId, CLASS, "readNextFragment:470");
                return new IIOPInputStream(getOrb()).readHeader(header, bytes, this, giopConn);
            }
            try {
                dealWithMessage(oneMessage, giopConn, giopPlugin, this, getOrb(), isServer);
            } finally {
                releaseBufferArray(oneMessage);
            }
        }
    }

    public TCPConnectionContext getInterface() {
        return giopConn;
    }

    /**
     * General method for errors in the random details of socket reading.
     */
    public void error(VirtualConnection inVC, TCPReadRequestContext rrc, IOException ioe) {
        Trc.warn("VC=", inVC, "ReadRequestContext=", rrc, ioe.toString(), CLASS, "error:466");
        // The read is marked done before the error goes to the callback.
        postRead();
        handleReadError(ioe);
    }

    /**
     * Starts up the asynchronous message reading from the given
     * application callback. A first message that has already been received
     * is dispatched on a thread pool thread for processing.
     */
    void readMessage(GIOPReadCompletedCallback appCallback) {
        Trc.begin1("appCallback=", appCallback, CLASS, "readMessage:484");
        // First we check to see if we have an inbound message held back
        // from the first read; otherwise we request a callback once
        // a GIOP header worth of data is available.

        this.callback = appCallback;

        // A first message held back by readFirstMessage is dispatched on a pool thread. A non-zero
        // return from execute means the pool rejected it, which is reported as a read error.
        // firstMsg is cleared either way, so the next call starts an asynchronous header read.
        if (firstMsg != null) {
            MessageDispatcher messageDispatcher = new MessageDispatcher(firstMsg, this.callback, virtualConnection, giopPlugin);
            try {
                int rc = getThreadPool().execute(messageDispatcher, 2);
                if ( !( rc == 0 ) ) {
                    throw new ChannelException("request rejected: threadpool at limit");
                }
            } catch (ChannelException channelException )    {
                handleReadError(channelException.toString());
            }
            firstMsg = null;
        } else {
            try {
                retrieveDataLater(GIOP_HDR_LEN);
            } catch (IOException ioe) {
                handleReadError(ioe);
            }
            // Causes delivery into complete() via the TCP read context
        }
    }

    protected void readFirstMessage (GIOPReadCompletedCallback appCallback) {
      // Marks the next dispatched message as the first, to be kept in firstMsg until readMessage
      // dispatches it.
      firstInboundMessage = true;
      callback = appCallback;

      grabNewBuffers();

      try {
         startReading();
      } catch (Exception e) {
          // Failures here are not passed to the callback; the connection is removed instead.
          Trc.warn(e, CLASS, "readFirstMessage:545");
          // Tidy up connection and release buffers
          releaseBuffers();
          giopConn.removeConnection();
      }
   }

    private void startReading() throws Exception {
        boolean readGIOPMessage;

        // Processes buffered messages back to back. Another header's worth is requested only when
        // the buffers are empty, and if that read goes asynchronous the loop ends and complete()
        // restarts it.
        do {
            readGIOPMessage = readGIOPMessage();
            if (readGIOPMessage) {
                if (bytesAvailable == 0) {
                    readGIOPMessage = retrieveData(GIOP_HDR_LEN);
                }
            }
        } while (readGIOPMessage);
    }

    private static Message peekGIOPHeader(WsByteBuffer[] bufferArray, byte[] headerBuffer)
                    throws GIOPVersionException, IOException {
        Trc.begin(CLASS, "peekGIOPHeader:588");

        SystemException toThrow = null;
        IOException toThrow2 = null;
        Message result = null;

        try {
            peekBuffersInto(bufferArray, headerBuffer);
            result = Message.createMessage(headerBuffer, 0);
            Trc.complete("Message = ", result, CLASS, "peekGIOPHeader:593");
        } catch (SystemException e) {
            Trc.ffdc(e, CLASS, "peekGIOPHeader:596");
            Trc.fail(CLASS, "peekGIOPHeader:597");
            toThrow = e;
        } catch (IOException ioe) {
            Trc.warn(ioe, CLASS, "peekGIOPHeader:600");
            Trc.fail(CLASS, "peekGIOPHeader:601");
            toThrow2 = ioe;
        }
        if (null != toThrow)
            throw toThrow;
        else if (null != toThrow2)
            throw toThrow2;

        return result;

    }

    private Runnable consumeMessage() throws IOException, ChannelException, InterruptedException {
        Trc.begin(CLASS, "consumeMessage:616");

        Runnable result = null;

        final int size = message.getSize();
        // The header's size must fit within the buffered bytes, or readInto would index past the
        // end of buffers.
        if (size < 0 || size > bytesAvailable) {
            throw new IOException("Invalid GIOP message size: " + size);
        }
        msgBytes = new byte[size];
        readInto(msgBytes);

        Trc.info("read in message: bytesAvailable=", bytesAvailable, CLASS, "consumeMessage:623");
        switch (message.getType()) {
        case Message.GIOPRequest:
        case Message.GIOPReply:
        case Message.GIOPCancelRequest:
        case Message.GIOPLocateRequest:
        case Message.GIOPLocateReply:
            final IIOPInputStream inputStream = new IIOPInputStream(getOrb());
            if (message.isFragmentToFollow())
            {
                // The header may span several fragments, so it is read on a
                // thread pool thread which waits for the further fragments.
                Trc.info("Starting new thread to read message header", CLASS, "consumeMessage:641");
                // The monitor is taken before the HeaderReader starts, so its notify cannot come
                // before this wait. This thread stays blocked until the header is read or the
                // HeaderReader aborts.
                synchronized(inputStream) {
                    final HeaderReader headerReader = new HeaderReader(inputStream);
                    getThreadPool().execute(headerReader);
                    inputStream.wait();
                }
            }
            else {
                Trc.info("Reading header on same thread", CLASS, "consumeMessage:650");
                msgBytes = inputStream.readHeader(message, msgBytes, this, giopConn);
                result = getDispatcher();
            }
            break;
        case Message.GIOPCloseConnection:
        case Message.GIOPMessageError:
            // A peer closing the connection or reporting a message error ends reading on this
            // connection through an IOException.
            Trc.warn("Incoming message: ", message, " on connection ", giopConn, CLASS, "consumeMessage:629");
            throw new IOException("The GIOP Channel is giving up on this connection.");
        case Message.GIOPFragment:
            Trc.info("Got a fragment message:", message, CLASS, "consumeMessage:656");
            msgBytes = new IIOPInputStream(getOrb()).readHeader(message, msgBytes, this, giopConn);

            // A fragment may still carry header data, in which case the
            // waiting header read has to be resumed.

            final Integer reqIdInteger = new Integer(message.getRequestId());
            // Removing the entry is what tells the waiter in getNextBuffer that data arrived. A
            // missing entry means no header read is waiting for this request id.
            final Object syncObj = headerFragments.remove(reqIdInteger);
            if (syncObj == null) {
                // fragment contains the complete header - hence the ReadContext header read has finished, but the fragment
                // needs to be passed on for GIOP processing
                Trc.info("header already sent - sending fragment directly", CLASS, "consumeMessage:665");
                result = getDispatcher();
            }
            else {
                // fragment contains header data - continue the header read processing
                Trc.info("fragment contains header data - continuing header read", CLASS, "consumeMessage:670");
                // msgBytes now holds this fragment for getNextBuffer to return. After the notify,
                // this thread waits until it is notified on syncObj again, as by the next
                // getNextBuffer call for this request.
                synchronized (syncObj) {
                    syncObj.notify();
                    syncObj.wait();
                }
                Trc.info("header read paused or finished - resuming GIOPReadContext processing", CLASS, "consumeMessage:680");
            }
                    break;
        default:
            break;
        }

        Trc.complete("Dispatcher=", result, CLASS, "consumeMessage:684");
        return result;
    }

    private Runnable getDispatcher() {
        try {
            final GIOPMessageContext messageContext = message.createMessageContext(msgBytes);
            final MessageDispatcher dispatcher;
            // Only the first message after readFirstMessage is kept in firstMsg.
            if (firstInboundMessage) {
               firstInboundMessage = false;
            // Hold on to the first message arriving on the channel
            // for dispatch when the application knows its ready
               firstMsg = messageContext;
               dispatcher = new MessageDispatcher(messageContext, callback, virtualConnection, giopPlugin);
            } else {
               dispatcher = new MessageDispatcher(messageContext, callback, virtualConnection, giopPlugin);
            }
            return dispatcher;
        } catch (Exception e) {
            Trc.warn(e, CLASS, "getDispatcher:717");
            handleReadError(e.toString());
            IOException ioe = new IOException("Caught exception: " + e);
            ioe.initCause(e);
            return new MessageDispatcher(ioe, callback, virtualConnection, giopPlugin);
        }
    }

                private void readInto(byte[] buffer) {
            int pos = 0;
            int length = buffer.length;

            Trc.begin1("buffer.length=", buffer.length, CLASS, "readInto:733");

            int j = 0;
            // Copies from the front of buffers and consumes them. Buffers read to the end are
            // released, and a partly read last buffer is replaced by a slice of its unread bytes.
            // Example: with remaining 5 and 10, reading 8 releases the first, slices the second
            // down to its last 7 and discards one entry.
            for (int max = Math.min(length - pos, buffers[j].remaining());;  j++, max = Math.min(length - pos, buffers[j].remaining())) {
               buffers[j].get(buffer, pos, max);
               bytesAvailable -= max;
               pos += max;
               if (pos == length) {
                  if( buffers[j].remaining() == 0 ) {
                     buffers[j].release();
                     j++;
                  } else {
                     WsByteBuffer slice = buffers[j];
                     buffers[j] = buffers[j].slice();
                     slice.release();
                  }
                  break;
               }
               buffers[j].release();
            }

                    discardBuffers(j);

                    Trc.complete("bytesAvailable=", bytesAvailable, CLASS, "readInto:759");
                }

                private static void peekBuffersInto(WsByteBuffer[] buffers, byte[] buffer) {
            int pos = 0;
            int length = buffer.length;

            int j = 0;
                        // This is the same walk as readInto, but each buffer's position is
                        // restored, so nothing is consumed. The buffers must hold at least
                        // buffer.length bytes or the index runs past the array.
                        for (int max = Math.min(length - pos, buffers[j].remaining());; j++, max = Math.min(length - pos, buffers[j].remaining())) {
                            int savedPos = buffers[j].position();
               buffers[j].get(buffer, pos, max);
               buffers[j].position(savedPos);
               pos += max;
               if (pos == length) {
                  break;
               }
            }
        }

                private boolean retrieveData(int numBytes) throws IOException {
                    Trc.begin1("numBytes=", numBytes, CLASS, "retrieveData:798");

            final boolean eitherCompletedTaskOrHadMoreData;

                    if (numBytes <= 0) {
            // We were actually asked for zero of them!
                eitherCompletedTaskOrHadMoreData = true;
                        Trc.complete("Nothing to do!", CLASS, "retrieveData:801");
                    } else {
                    preRead(numBytes);

                    // Asks for the bytes with this reader as callback. A null result means the
                    // read went asynchronous and complete() resumes processing later.
                    final Object result = tcpContext.read(numBytes, this, false, -1);

                    if (result == null) {
            // no more bytes yet - call me back later
            eitherCompletedTaskOrHadMoreData = false;
                            Trc.complete("no more bytes yet - call me back later", CLASS, "retrieveData:809");
                    } else {
            // Some bytes were available.
            postRead();
            // The data came back on this thread, so the new buffers are appended now. A false
            // return from this method ends the startReading loop.
            grabNewBuffers();
            eitherCompletedTaskOrHadMoreData = true;
                            Trc.complete("bytes were available", CLASS, "retrieveData:814");
                    }
                }

            return eitherCompletedTaskOrHadMoreData;
        }

                private void retrieveDataNow(int numBytes) throws IOException {

                    Trc.begin1("numBytes=", numBytes, CLASS, "retrieveDataNow:829");

                    if (numBytes <= 0) {
                        Trc.complete("nothing to do", CLASS, "retrieveDataNow:833");
            return; // nothing to do!
        }

        preRead(numBytes);

                    // This is a blocking read with no timeout. Anything short of numBytes ends
                    // reading with an IOException.
                    final long result = tcpContext.read(numBytes, -1);

                    if (result < numBytes) {
                        Trc.fail(result + " bytes read but expected " + numBytes, CLASS, "retrieveDataNow:847");
                        throw new IOException(result + " bytes read but expected " + numBytes);
        }

        postRead();
        grabNewBuffers();

                    Trc.complete("bytes read=", result, CLASS, "retrieveDataNow:852");
                }

                protected void retrieveDataLater(int numBytes) throws IOException {
                    Trc.info("requested callback: numBytes=", numBytes, CLASS, "retrieveDataLater:862");
                    preRead(numBytes);
                    // Forces the asynchronous path, so the data always arrives through complete()
                    // or error().
                    tcpContext.read(numBytes, this, true, -1);
                }

    private void preRead(int numBytes) throws IOException {
        int bufferMode = giopConfig.getGIOPBufferMode();
                    // Mode 1 lets the TCP channel allocate buffers of numBytes as the read
                    // happens, and mode 3 supplies a direct buffer limited to exactly numBytes.
                    // Any other mode leaves the context's buffers as they are.
                    if (bufferMode == 1) {

            // clear any previous buffers and let the read allocate them just in time
            tcpContext.setBuffers(null);
            tcpContext.setJITAllocateSize(numBytes);

        } else if (bufferMode == 3) {
            WsByteBuffer buffer = bBPoolManager.allocateDirect(numBytes);
            buffer.limit(numBytes);

            tcpContext.setBuffer(buffer);
        }

        // Each read needs permission from the virtual connection. postRead marks the read done,
        // and complete(), error() and the synchronous reads call it before the next read.
        if (!virtualConnection.requestPermissionToRead()) {
            throw new IOException("request to read failed");
        }
    }

    private void postRead() {
        virtualConnection.setReadStateToDone();
    }

    private void discardBuffers(int amount) {

                    if (amount == 0) {
            // Nothing to do
                        Trc.info("nothing to do", CLASS, "discardBuffers:917");
                    } else {
                    Trc.info("discarding ",
                             amount,
                             " buffers of ",
                             buffers.length,
                             CLASS,
                             "discardBuffers:920");

            // Moves the buffers after the first amount into the spare array of matching length,
            // then clears and drops the old array. Index n of spareBufferArrays holds an array of
            // length n.
            int remaining = buffers.length - amount;
            System.arraycopy(buffers, amount, spareBufferArrays[remaining], 0, remaining);
            assert(buffers != spareBufferArrays[remaining]);
            Arrays.fill(buffers, null);
            buffers = spareBufferArrays[remaining];
        }
    }

    private void grabNewBuffers() {
        Trc.begin(CLASS, "grabNewBuffers:937");

        final WsByteBuffer[] newBuffers = tcpContext.getBuffers();
        final WsByteBuffer[] oldBuffers = buffers;
        if (newBuffers == null || newBuffers.length == 0) {
                        Trc.complete("nothing to do", CLASS, "grabNewBuffers:941");
                    } else {
                    Trc.info("new buffers retrieved: ",
                             Trc.array(newBuffers),
                             CLASS,
                             "grabNewBuffers:945");

            // Account for the new number of bytes that are available
            WsByteBufferUtils.flip(newBuffers);
            // The flip turns the filled buffers to reading mode, so their remaining bytes are
            // exactly the data read, and that count is added to bytesAvailable.
            bytesAvailable += WsByteBufferUtils.lengthOf(newBuffers);

            Trc.info("adding ",
                     newBuffers.length,
                     " new buffers to existing ",
                     buffers.length,
                     CLASS,
                     "grabNewBuffers:951");

            // Must generate a new buffer array to hold old and new
            buffers = reserveBufferArray(oldBuffers.length + newBuffers.length);
            // Copy both sets of buffers into new array
            System.arraycopy(oldBuffers, 0, buffers, 0, oldBuffers.length);
            Trc.info("Copied old buffers into new array", CLASS, "grabNewBuffers:957");

            // Old buffers come first and new ones after, keeping stream order.
            emptyBufferArray(oldBuffers);

            // Now put on the new buffers
            System.arraycopy(newBuffers, 0, buffers, oldBuffers.length, newBuffers.length);
            Trc.info("Copied new buffers into new array", CLASS, "grabNewBuffers:963");

                        Trc.complete("buffers.length=",
                                     buffers.length,
                                     " bytesAvailable=",
                                     bytesAvailable,
                                     CLASS,
                                     "grabNewBuffers:964");
        }
    }

    private void growSpareBuffers(int newSize) {
        Trc.begin1("size=", newSize, CLASS, "growSpareBuffers:969");

        final WsByteBuffer[][] newArray = new WsByteBuffer[newSize + 1][];

        System.arraycopy(spareBufferArrays, 0, newArray, 0, spareBufferArrays.length);

        // Fills each new slot with an array whose length equals its index, keeping the spare-array
        // rule.
        while (maxBufferCount <= newSize) {
            newArray[maxBufferCount] = new WsByteBuffer[maxBufferCount];
            maxBufferCount++;
        }

        spareBufferArrays = newArray;

                    Trc.complete("created new spare buffer arrays: new max count = ",
                                 maxBufferCount,
                                 CLASS,
                                 "growSpareBuffers:979");
                }

                private ORB getOrb() {

                    if (orb == null) {
            // The ORB in the connection's state map takes precedence over the configured one, and
            // the result is cached.
            orb = (ORB) virtualConnection.getStateMap().get("ORB");
            if (orb == null) {
                orb = giopConfig.getOrb();
            }
                    }

                    return orb;
                }

                private ThreadPool getThreadPool() throws ChannelException {
                    Trc.begin1(threadPool, CLASS, "getThreadPool:1003");

            if (threadPool == null) {
                    ChannelFramework channelFramework = ChannelFrameworkFactory.getChannelFramework();

            // A named pool must exist; without a name the framework's default pool is used. Either
            // one missing raises ChannelException, and the pool found is cached.
            if (threadPoolName != null) {
                threadPool = ThreadPoolRepositoryManager.getThreadPoolRepository().getThreadPool(threadPoolName);

                if (threadPool == null) {
                                    String reason = threadPoolName + " not found";
                    Trc.warn(reason, CLASS, "getThreadPool:1023");
                    throw new ChannelException(reason);
                }
            }
            else {
                threadPool = channelFramework.getDefaultThreadPool();
                if (threadPool == null) {
                                    String reason = "default ThreadPool not found";
                    Trc.warn(reason, CLASS, "getThreadPool:1034");
                    throw new ChannelException(reason);
                }
            }
                    }

                    Trc.complete(threadPool, CLASS, "getThreadPool:1040");
            return threadPool;
                }

                private void handleReadError(String reason) {
                    handleReadError(new IOException(reason));
                }

                private void handleReadError(IOException ioe) {
            // Releases the buffers still held by the TCP context before reporting the error to the
            // application callback.
            releaseBuffers();
            callback.errorRead(virtualConnection, ioe);
                }

                private void releaseBuffers() {
                    final WsByteBuffer[] buffers = tcpContext.getBuffers();
                    if (buffers != null) {
                        WsByteBufferUtils.releaseBufferArray(buffers);
            }
                }

                private void sendGIOPExceptionMessage(GIOPVersionException e) {
                    final IIOPOutputStream stream = new IIOPOutputStream((com.ibm.rmi.iiop.ORB) getOrb(), null);
                    // Answers a header it cannot accept with a GIOP MessageError at the ORB's
                    // highest supported minor version. A failed write is only logged.
                    stream.setMessage(new MessageErrorMessage((byte) 1, ((com.ibm.rmi.iiop.ORB)getOrb()).getMaxGIOPMinor()));
                    try {
                        stream.writeTo((MessageWriter) giopConn.getWriteInterface());
        } catch (IOException ioe) {
            Trc.ffdc(ioe, CLASS, "sendGIOPExceptionMessage:1088");
        }
    }

    /*
     * Ok - we're expecting one of two scenarios here when we're asked to read headers:
     * 1) we find a fragment in our queue and can read the complete header
     * 2) we're waiting on some IO thread to notify us about some more fragment data (which contains header messages)
     */
    private class HeaderReader implements Runnable {
                    /**
                     * Runs a header read that spans fragments on a pool thread, so its waits in
                     * getNextBuffer do not block the thread reading the connection.
                     */
                    private final String CLASS = HeaderReader.class.getName();

                    private final int UNINITIALIZED = 0;
                    private final int READY = 1;
                    private final int RUNNING = 2;
                    private final int COMPLETED = 3;
                    private final int ABORTED = 4;

                    Message msg;
        byte[] buf;
        IIOPInputStream in;
                    int status = UNINITIALIZED;

                    /**
                     * Captures the message and bytes current at creation, before consumeMessage
                     * moves on.
                     */
                    HeaderReader(IIOPInputStream inputStream) {
            in = inputStream;
            msg = message;
            buf = msgBytes;
                        status = READY;
        }

                    @Override
                    public void run() {
                        Trc.begin(CLASS, "run:1123");
                        status = RUNNING;
            try {
                buf = in.readHeader(message, buf, MessageReader.this, giopConn);
                final GIOPMessageContext context = msg.createMessageContext(msgBytes);
                final Runnable dispatcher = getDispatcher();
                // Wakes consumeMessage, which waits on the same stream, once the header is read.
                // The message is then dispatched on this pool thread.
                synchronized(in) {
                    in.notify();
                }
                                status = COMPLETED;
                                Trc.info("Completed reading header data, request id=", context.getMessage().getRequestId(), CLASS, "run:1135");
                dispatcher.run();
                Trc.complete(CLASS, "run:1137");
            } catch (final Exception e) {
                                Trc.warn(e, CLASS, "run:1139");
                                // Only a failure before the header completed cleans up. The
                                // request id is removed so later fragments for it are dispatched
                                // directly, and, when a message is set, consumeMessage is woken so
                                // it does not keep waiting. Errors during dispatch are only
                                // reported.
                                if (status != COMPLETED) {
                                    Trc.warn(e, CLASS, "run:1141");
                                    Trc.fail(CLASS, "run:1142");
                                    status = ABORTED;
                                    // take the request id out of the list to prevent further fragment processing on this
                                    // request id
                                    if (message != null) {
                                        Integer reqId = new Integer(message.getRequestId());
                                        if (reqId != null) headerFragments.remove(reqId);
                                        synchronized(in) {
                                            in.notify();
                                        }
                                    }
                                }
                                handleReadError(e.toString());
            }
        }
    }

                static private class MessageDispatcher implements Runnable {
                    /**
                     * Exactly one of msgCtx and ioe is set, depending on the constructor. run
                     * delivers the message through completeRead or the error through errorRead.
                     */
                    private GIOPMessageContext msgCtx;

                    private final static String CLASS = MessageDispatcher.class.getName();
       private final IOException ioe;
       private final GIOPReadCompletedCallback callback;
       private final VirtualConnection vc;
       private final GIOPChannelPlugin giopPlugin;

       MessageDispatcher(GIOPMessageContext messageContext,
                         GIOPReadCompletedCallback appCallback,
                         VirtualConnection inVC,
                         GIOPChannelPlugin plugin)
       {
          msgCtx = messageContext;
          ioe = null;
          callback = appCallback;
          vc = inVC;
          giopPlugin = plugin;
       }

       MessageDispatcher(IOException ioe,
                         GIOPReadCompletedCallback appCallback,
                         VirtualConnection inVC,
                         GIOPChannelPlugin plugin)
       {
          msgCtx  = null;
          this.ioe = ioe;
          callback = appCallback;
          vc = inVC;
          giopPlugin = plugin;
       }

       private void dispatchMessage() {
          Trc.info("dispatch ", msgCtx, " to ", callback, CLASS, "dispatchMessage:1202");
          if (giopPlugin != null) {
              Trc.info("msgCtx before service: ", msgCtx, CLASS, "dispatchMessage:1204");
              Trc.info("msgCtx after service: ", msgCtx, CLASS, "dispatchMessage:1207");
          }
                    callback.completeRead(vc, msgCtx);
       }

       private void dispatchError() {
          Trc.warn("dispatch error ", ioe, " to ", callback, CLASS, "dispatchError:1217");
          callback.errorRead(vc, ioe);
       }

                    @Override
       public void run() {
          if (msgCtx != null) {
              dispatchMessage();
          }
          else {
              dispatchError();
          }
       }
    }
}
