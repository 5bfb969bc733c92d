package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;

/**
 * The communication trace (com.ibm.CORBA.CommTrace): a hex dump of each GIOP message sent or
 * received, written to the trace logger whether or not tracing is on. With split set
 * (com.ibm.CORBA.CommTraceSplit) the 12-byte GIOP header and the body are dumped apart.
 */
public class Trace {

    private static final String CLASS = Trace.class.getName();

    private static final String[] MSG_TYPES = {"Request", "Reply", "CancelRequest", "LocateRequest",
        "LocateReply", "CloseConnection", "MessageError", "Fragment"};

    private static final int HEADER_SIZE = 12;

    /** A level of the family the trace logger writes whether or not tracing is on. */
    private static final long COMM_TRACE = 0x2010L;

    public static boolean split = false;

    private Trace() {
    }

    /**
     * Dumps size bytes of buf from offset. decodeHeader adds a line naming the GIOP header's
     * fields; dumpData adds the bytes themselves.
     */
    public static void dump(String title, boolean decodeHeader, boolean dumpData, byte[] buf,
                            int size, int offset, TransportConnection tc) {
        StringBuffer text = new StringBuffer(title).append(" connection=").append(tc);
        // The header is decoded only when all 12 bytes are there, since it reads up to offset +
        // 11.
        if (decodeHeader && size >= HEADER_SIZE)
            appendHeader(text, buf, offset);
        if (dumpData) {
            // The dump is split only when there is a body. A message of exactly 12 bytes is dumped
            // whole.
            if (split && size > HEADER_SIZE) {
                text.append("\nHeader:");
                appendHex(text, buf, offset, HEADER_SIZE);
                text.append("\nBody:");
                appendHex(text, buf, offset + HEADER_SIZE, size - HEADER_SIZE);
            } else {
                appendHex(text, buf, offset, size);
            }
        }
        ORBRas.orbTrcLogger.trace(COMM_TRACE, CLASS, "dump", text.toString());
    }

    private static void appendHeader(StringBuffer text, byte[] buf, int offset) {
        // In the GIOP header, bytes 4 and 5 are the version, 6 the flags, 7 the message type and 8
        // to 11 the body size. Flag bit 0 is the byte order and bit 1 is more fragments.
        int flags = buf[offset + 6];
        boolean little = (flags & 0x01) != 0;
        int size = 0;
        for (int i = 0; i < 4; i++) {
            // Size bytes 00 00 01 02 give 258 big endian. Little endian reads from byte 11 down,
            // giving 0x02010000.
            int b = buf[offset + 8 + (little ? 3 - i : i)] & 0xFF;
            size = (size << 8) | b;
        }
        // The type byte is signed. Types of 128 or more come out negative, and they print as
        // numbers, as do types past Fragment.
        int type = buf[offset + 7];
        text.append("\nGIOP ").append(buf[offset + 4]).append('.').append(buf[offset + 5])
            .append(little ? " little endian" : " big endian")
            .append((flags & 0x02) != 0 ? ", more fragments" : "")
            .append(", type=").append(type >= 0 && type < MSG_TYPES.length ? MSG_TYPES[type] : String.valueOf(type))
            .append(", size=").append(size);
    }

    private static void appendHex(StringBuffer text, byte[] buf, int offset, int length) {
        // The end is clamped, so a size past the array's end dumps only the bytes that exist.
        int end = Math.min(buf.length, offset + length);
        for (int line = offset; line < end; line += 16) {
            // Offsets count from the start of this dump, so the body restarts at 0000.
            text.append('\n').append(String.format("%04X: ", line - offset));
            StringBuffer chars = new StringBuffer();
            for (int i = line; i < line + 16; i++) {
                if (i < end) {
                    text.append(String.format("%02X", buf[i] & 0xFF));
                    chars.append(buf[i] >= 0x20 && buf[i] < 0x7F ? (char) buf[i] : '.');
                } else {
                    // The last line is padded so its character column lines up with the lines
                    // above.
                    text.append("  ");
                }
                if ((i & 3) == 3)
                    text.append(' ');
            }
            text.append(' ').append(chars);
        }
    }
}
