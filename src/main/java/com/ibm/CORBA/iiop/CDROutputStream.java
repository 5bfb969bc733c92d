package com.ibm.CORBA.iiop;

/**
 * Base for CDR encoders; the counterpart of CDRInputStream.
 */
abstract public class CDROutputStream
  extends org.omg.CORBA_2_3.portable.OutputStream
{
    /**
     * Writes the byte-order octet that starts a CDR encapsulation.
     */
    abstract public void putEndian();

    /**
     * A copy of the bytes written so far.
     */
    abstract public byte[] toByteArray();

    /**
     * Gives the buffer back to its pool; the stream is not used afterwards.
     */
    abstract public void releaseBuffer();

    /**
     * Writes the bytes of this stream to the given stream as an octet sequence (an encapsulation).
     */
    abstract public void writeOctetSequenceTo(CDROutputStream out);
}
