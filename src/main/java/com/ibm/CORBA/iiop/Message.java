package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A GIOP message: the 12-byte header (magic, version, flags, type, size) and the message header
 * that follows it. The setters that take a buffer also update a header already marshalled into
 * that buffer.
 */
public interface Message
{
    int getRequestId();

    void setRequestId(int requestId);

    int getType();

    /**
     * Also changes the type octet of a header already marshalled into buffer.
     */
    void setType(int type, byte[] buffer);

    /**
     * The whole message length, the 12-byte GIOP header included.
     */
    int getSize();

    /**
     * size counts the 12-byte GIOP header too, as getSize does.
     */
    void setSize(byte[] buffer, int size);

    boolean isFragmentToFollow();

    void setFragmentToFollow(byte[] buffer, boolean fragment);

    byte getGIOPMajor();

    byte getGIOPMinor();

    /**
     * True for GIOP 1.0 and 1.1, whose request and reply headers are laid out differently from
     * 1.2.
     */
    boolean preGIOP12();

    boolean isLittleEndian();

    void write(OutputStream stream);

    void read(InputStream stream);
}
