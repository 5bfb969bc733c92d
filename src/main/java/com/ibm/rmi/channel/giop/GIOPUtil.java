package com.ibm.rmi.channel.giop;

import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

/**
 * Reads the message size out of a 12-byte GIOP header: bytes 8 to 11, in the byte order given by
 * bit 0 of the flags byte (6).
 */
final class GIOPUtil
{
    private GIOPUtil()
    {
    }

    static int msgSize(byte[] header)
    {
        // Masking with 0xFF stops a negative byte's sign from spreading into the higher bytes of
        // the result.
        int b8 = header[8] & 0xFF, b9 = header[9] & 0xFF, b10 = header[10] & 0xFF, b11 = header[11] & 0xFF;
        // Example: bytes 8 to 11 of 00 00 01 02 give 258 with flag bit 0 clear (big endian) and
        // 33619968 with it set (little endian).
        return (header[6] & 1) == 0 ? b8 << 24 | b9 << 16 | b10 << 8 | b11
                                    : b11 << 24 | b10 << 16 | b9 << 8 | b8;
    }

    /**
     * The header starts at the buffer's position, which is left where it was.
     */
    static int msgSize(WsByteBuffer buffer)
    {
        // Needs 12 readable bytes from the position.
        return msgSize(WsByteBufferUtils.asByteArray(buffer, buffer.position(), buffer.position() + Message.GIOPMessageHeaderLength));
    }
}
