/*
 * Builds a GIOP CancelRequest message. The constructor sets the message type, write emits the
 * inherited header followed by the request id as a CDR long, and read fills in only the request id
 * from the stream. Java serialization is refused.
 */
package com.ibm.rmi.iiop;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

final public class CancelRequestMessage
        extends Message {
    private static final long serialVersionUID = 0;

    public CancelRequestMessage(byte GIOPMajor, byte GIOPMinor) {
        super(GIOPMajor, GIOPMinor);

        // GIOP CancelRequest message type
        setType(GIOPCancelRequest);
    }

    public void write(CDROutputStream strm) throws SystemException {
        super.write(strm);

        strm.write_long(requestId);
    }

    public void read(InputStream strm) throws SystemException {
        requestId = strm.read_long();
    }

    public Object writeReplace() throws ObjectStreamException {
        // Refusing replacement makes any attempt to serialize this message fail with the class
        // name.
        throw new NotSerializableException(this.getClass().getName());
    }
}
