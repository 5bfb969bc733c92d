package com.ibm.rmi.iiop;

import com.ibm.rmi.util.buffer.ByteBuffer;

/**
 * Message context of a GIOP LocateRequest: outgoing, marshalled into a ByteBuffer, or incoming,
 * read from the bytes of the whole message.
 */
public final class GIOPLocateRequestContext extends GIOPMessageContextBase {

    /**
     * Outgoing: the message is marshalled into buffer.
     */
    public GIOPLocateRequestContext(LocateRequestMessage m, ByteBuffer buffer) throws Exception {
        super(m, buffer);
    }

    /**
     * Incoming: msgBytes holds the whole message, and headerEndOffset is where its headers end.
     */
    public GIOPLocateRequestContext(LocateRequestMessage m, byte[] msgBytes, int headerEndOffset) {
        super(m, msgBytes, headerEndOffset);
    }
}
