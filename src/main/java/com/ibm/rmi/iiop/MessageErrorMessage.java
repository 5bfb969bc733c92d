package com.ibm.rmi.iiop;

/**
 * GIOP MessageError (type 6): the header alone, sent in answer to a message that cannot be read.
 */
public final class MessageErrorMessage extends Message
{
    private static final long serialVersionUID = 0L;

    public MessageErrorMessage(byte major, byte minor)
    {
        super(major, minor);
        // A MessageError has no body, so the header set up here is the whole message.
        setType(GIOPMessageError);
    }
}
