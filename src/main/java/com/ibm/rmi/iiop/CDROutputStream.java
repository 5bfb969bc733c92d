package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.corba.TypeCodeImpl;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;
import javax.rmi.CORBA.ValueHandlerMultiFormat;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.CustomMarshal;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DataOutputStream;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.WStringValueHelper;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;
import org.omg.CORBA.portable.ValueOutputStream;

/**
 * CDR encoder (CORBA 3.0 chapter 15): big-endian data aligned on its size relative to the start
 * of the buffer (the message, fragment or encapsulation), char and string data in the
 * transmission code set, wchar and wstring data in UTF-16 as the GIOP version wants it, TypeCodes
 * and values with indirections, chunked values, and a buffer that grows or, bound to a connection
 * under GIOP 1.2, goes out in fragments of the ORB's FragmentSize through sendFragment.
 */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream implements ValueOutputStream, DataOutputStream
{
    static final int ISO_8859_1 = 0x00010001;
    public static final int UTF_8 = 0x05010001;
    public static final int UTF_16 = 0x00010109;

    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static ValueHandler valueHandler;

    protected com.ibm.rmi.ORB orb;
    protected ByteBuffer byteBuf;
    /** the position of the first byte of byteBuf in the whole stream (earlier fragments, or
     *  where an encapsulation sits in its enclosing stream) */
    protected int offset;
    /** Data is always written big-endian. */
    protected boolean littleEndian = false;
    /** Set when the next data written in a chunked value begins a new chunk. */
    protected boolean startNewChunk;

    private byte giopMajor = 1;
    private byte giopMinor = 2;
    private byte streamFormatVersion = 1;
    private int charCodeSet;
    private int wcharCodeSet;
    private int fragmentSize;
    private Connection connection;
    private boolean paddingPending;

    // chunked values: the write offset of the open chunk's length (-1: none) and the nesting level
    private int chunkLengthAt = -1;
    private int valueNesting;
    // values already written (indirections): value to the stream position of its tag
    private IdentityHashMap valuePositions;

    public static int getDefaultBufferSize()
    {
        return DEFAULT_BUFFER_SIZE;
    }

    public CDROutputStream(com.ibm.rmi.ORB orb)
    {
        this(orb, true);
    }

    /**
     * @param useFragmentBuf take the first buffer from the ORB's buffer pool (buffers of the
     *        fragment size), else allocate one of the ORB's BufferSize
     */
    public CDROutputStream(com.ibm.rmi.ORB orb, boolean useFragmentBuf)
    {
        this.orb = orb;
        // The pool is only used when an ORB is given. The size falls back to DEFAULT_BUFFER_SIZE
        // when the ORB is not this package's ORB.
        byteBuf = new ByteBuffer(useFragmentBuf && orb != null ? orb.getBufferPool() : null,
                                 orb instanceof ORB ? ((ORB) orb).getBufferSize() : DEFAULT_BUFFER_SIZE);
        if (orb instanceof ORB)
            fragmentSize = ((ORB) orb).getFragmentSize();
    }

    public CDROutputStream(com.ibm.rmi.ORB orb, byte major, byte minor)
    {
        this(orb);
        setGIOPVersion(major, minor, false);
    }

    /**
     * @param fragmentSize where the stream splits into GIOP fragments once it is bound to a
     *        connection (0: never)
     */
    public CDROutputStream(com.ibm.rmi.ORB orb, int bufferSize, int fragmentSize)
    {
        this.orb = orb;
        byteBuf = new ByteBuffer(null, bufferSize);
        this.fragmentSize = fragmentSize;
    }

    public org.omg.CORBA.ORB orb()
    {
        return orb;
    }

    /**
     * @param validate check that this ORB knows the version (MARSHAL otherwise)
     */
    public void setGIOPVersion(byte major, byte minor, boolean validate)
    {
        if (validate)
            GIOPVersion.getGIOPVersion(major, minor);
        giopMajor = major;
        giopMinor = minor;
    }

    public byte getGIOPMajor()
    {
        return giopMajor;
    }

    public byte getGIOPMinor()
    {
        return giopMinor;
    }

    boolean preGIOP12()
    {
        return giopMajor == 1 && giopMinor < 2;
    }

    /**
     * The RMI-IIOP stream format version custom marshaled values are written in.
     */
    public void setStreamFormatVersion(byte version)
    {
        streamFormatVersion = version;
    }

    /**
     * Sets the transmission code sets (0: the ORB's).
     */
    public void setCodeSets(int charCodeSet, int wcharCodeSet)
    {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    /**
     * Binds the stream to the connection it goes out on: the code sets negotiated there (ISO
     * 8859-1 for char data when none were), the partner's stream format, and fragments.
     */
    public void setConnectionInfo(Connection conn)
    {
        connection = conn;
        if (conn != null) {
            // Without negotiated code sets, char data uses ISO 8859-1.
            charCodeSet = conn.getCharCodeSet() != 0 ? conn.getCharCodeSet() : ISO_8859_1;
            wcharCodeSet = conn.getWCharCodeSet();
            // The stream format is never below 1.
            streamFormatVersion = (byte) Math.max(1, conn.getStreamFormatVersion());
        }
    }

    /**
     * Whether the stream goes out in fragments: bound to a connection, GIOP 1.2 and a fragment
     * size set.
     */
    public boolean isFragmentable()
    {
        // Fragmenting needs all three conditions. Before GIOP 1.2 a stream never fragments and its
        // buffer just grows.
        return connection != null && fragmentSize > 0 && !preGIOP12();
    }

    /**
     * Called when the buffer holds a fragment: a stream bound to a connection sends it (and
     * starts the next fragment); a stream of its own keeps all its data in the growing buffer.
     */
    protected void sendFragment()
    {
    }

    /**
     * The stream position, counting the bytes of earlier fragments.
     */
    public int get_offset()
    {
        return offset + byteBuf.getWriteOffset();
    }

    public byte[] getBuffer()
    {
        return byteBuf.toByteArray();
    }

    public byte[] toByteArray()
    {
        return byteBuf.toByteArray();
    }

    public void releaseBuffer()
    {
        byteBuf.release();
    }

    public void writeTo(java.io.OutputStream out) throws IOException
    {
        byteBuf.flushTo(out);
    }

    public void putEndian()
    {
        write_boolean(littleEndian);
    }

    public void writeOctetSequenceTo(com.ibm.CORBA.iiop.CDROutputStream out)
    {
        byte[] data = byteBuf.toByteArray();
        out.write_ulong(data.length);
        out.write_octet_array(data, 0, data.length);
    }

    /**
     * An encapsulation written into this stream next: a stream of its own, placed at the
     * position its data will take here (for indirections), byte order already written.
     */
    public CDROutputStream newEncapsulation()
    {
        CDROutputStream enc = new CDROutputStream(orb, false);
        enc.giopMajor = giopMajor;
        enc.giopMinor = giopMinor;
        enc.charCodeSet = getCharCodeSet();
        enc.wcharCodeSet = wcharCodeSet;
        // The encapsulation's data follows the ulong length, itself aligned on 4. At position 13
        // that gives 13 + 3 + 4 = 20, so indirections inside it count from the right place.
        enc.offset = get_offset() + pad(4) + 4;
        enc.putEndian();
        return enc;
    }

    public InputStream create_input_stream()
    {
        // The input stream sees only the bytes written so far, up to the write offset.
        CDRInputStream in = new CDRInputStream(orb, byteBuf.toByteArray(), byteBuf.getWriteOffset(), littleEndian,
                                               charCodeSet, wcharCodeSet);
        in.setGIOPVersion(giopMajor, giopMinor, false);
        return in;
    }

    // ---------------------------------------------------------------------------------------
    // alignment, chunks and fragments

    /**
     * The GIOP 1.2 body that follows a header starts on an 8-byte boundary, put in before the
     * first byte of the body.
     */
    public void setPaddingPending()
    {
        paddingPending = true;
    }

    public void clearPaddingPending()
    {
        paddingPending = false;
    }

    public void checkPadding()
    {
        if (paddingPending) {
            paddingPending = false;
            writePad(pad(8));
        }
    }

    private int pad(int align)
    {
        // The alignment is computed from the position in this buffer, not the whole stream. At
        // write offset 5, align 8 gives 3 bytes of padding.
        return (align - byteBuf.getWriteOffset() % align) % align;
    }

    private void writePad(int n)
    {
        for (int i = 0; i < n; i++)
            byteBuf.write((byte) 0);
    }

    /**
     * Before n bytes aligned on align are written: begins a chunk if one is due, aligns, and
     * sends a fragment first if they would not fit in it. The fragment ends at the aligned
     * position, so no primitive spans two fragments; an open chunk ends with the fragment and a
     * new one begins after it. A chunk begins in the fragment its first data goes in (the
     * fragment before may then end 4 bytes short).
     */
    private void reserve(int align, int n)
    {
        // The pending 8-byte body padding must come before any data, chunk length or alignment.
        checkPadding();
        if (startNewChunk) {
            startNewChunk = false;
            writePad(pad(4));
            int data = byteBuf.getWriteOffset() + 4;
            // The chunk's 4-byte length goes before its first data, so this checks whether the
            // length, the alignment and the n data bytes all fit. If not, the fragment is sent
            // first so the chunk starts in the fragment its data goes in. For example, write
            // offset 1020, fragment size 1024, an 8-byte long: data would start at 1024, so the
            // fragment goes out ending 4 bytes short.
            if (isFragmentable() && data + (align - data % align) % align + n > fragmentSize)
                sendFragment();
            chunkLengthAt = byteBuf.getWriteOffset();
            putInt(0);
        }
        writePad(pad(align));
        // The aligned data would cross the fragment end. The open chunk is closed at the fragment
        // end, and a new chunk is marked due only if one was open. After the fragment is sent, the
        // recursion aligns and reserves again in the new fragment.
        if (isFragmentable() && byteBuf.getWriteOffset() + n > fragmentSize) {
            startNewChunk = chunkLengthAt >= 0;
            endChunk();
            sendFragment();
            reserve(align, n);
        }
    }

    private void endChunk()
    {
        if (chunkLengthAt >= 0) {
            // The length counts the bytes after the 4-byte length field. Length at 8 and write
            // offset 20 give 8. It is patched in big-endian to match putInt.
            int length = byteBuf.getWriteOffset() - chunkLengthAt - 4;
            for (int i = 0; i < 4; i++)
                byteBuf.setByte(chunkLengthAt + i, (byte) (length >>> (24 - 8 * i)));
            chunkLengthAt = -1;
        }
    }

    private void putInt(int v)
    {
        byteBuf.write((byte) (v >>> 24));
        byteBuf.write((byte) (v >>> 16));
        byteBuf.write((byte) (v >>> 8));
        byteBuf.write((byte) v);
    }

    private void writeInt(int v)
    {
        reserve(4, 4);
        putInt(v);
    }

    private void writeShort(short v)
    {
        reserve(2, 2);
        byteBuf.write((byte) (v >>> 8));
        byteBuf.write((byte) v);
    }

    private void writeLong(long v)
    {
        reserve(8, 8);
        putInt((int) (v >>> 32));
        putInt((int) v);
    }

    /**
     * Writes a tag of a value or the long a chunk or fragment header needs, outside any chunk.
     */
    private void writeTag(int v)
    {
        // Tags and headers must not open a chunk, so a pending chunk start is held back for this
        // long and restored after it.
        boolean newChunk = startNewChunk;
        startNewChunk = false;
        writeInt(v);
        startNewChunk = newChunk;
    }

    // ---------------------------------------------------------------------------------------
    // primitives

    public void write_boolean(boolean b)
    {
        write_octet(b ? (byte) 1 : (byte) 0);
    }

    public void write_octet(byte b)
    {
        reserve(1, 1);
        byteBuf.write(b);
    }

    public void write_short(short s)
    {
        writeShort(s);
    }

    public void write_ushort(short s)
    {
        writeShort(s);
    }

    public void write_long(int i)
    {
        writeInt(i);
    }

    /**
     * @param chunk false to write the long outside any chunk (a fragment header)
     */
    public void write_long(int i, boolean chunk)
    {
        if (chunk)
            writeInt(i);
        else
            writeTag(i);
    }

    public void write_ulong(int i)
    {
        writeInt(i);
    }

    public void write_longlong(long l)
    {
        writeLong(l);
    }

    public void write_ulonglong(long l)
    {
        writeLong(l);
    }

    public void write_float(float f)
    {
        writeInt(Float.floatToIntBits(f));
    }

    public void write_double(double d)
    {
        writeLong(Double.doubleToLongBits(d));
    }

    /**
     * An IDL long double (IEEE 754 quadruple precision) with the value of d.
     */
    public void write_longdouble(double d)
    {
        long bits = Double.doubleToLongBits(d);
        int exp = (int) (bits >>> 52) & 0x7FF;
        long mantissa = bits & 0xFFFFFFFFFFFFFL;
        long high = (bits & Long.MIN_VALUE) | (mantissa >>> 4);
        if (exp == 0x7FF)
            high |= 0x7FFFL << 48;
        else if (exp != 0 || mantissa != 0)
            high |= (long) (exp - 1023 + 16383) << 48;
        writeLong(high);
        writeLong(mantissa << 60);
    }

    /**
     * A char is one octet of the transmission code set.
     */
    public void write_char(char c)
    {
        byte[] b = encode(String.valueOf(c), getCharCodeSet());
        // A character that takes several octets in the code set, such as a multi-byte UTF-8
        // character, cannot be sent as a char.
        if (b.length != 1)
            throw new DATA_CONVERSION("char 0x" + Integer.toHexString(c) + " is not one octet in code set 0x"
                                      + Integer.toHexString(getCharCodeSet()), 1229125024, CompletionStatus.COMPLETED_NO);
        write_octet(b[0]);
    }

    public void write_string(String s)
    {
        if (s == null)
            throw new BAD_PARAM("null string", 1229125025, CompletionStatus.COMPLETED_NO);
        byte[] b = encode(s, getCharCodeSet());
        // The length counts the terminating null, so an empty string is written as length 1 and
        // one zero octet.
        writeInt(b.length + 1);
        write_octet_array(b, 0, b.length);
        write_octet((byte) 0);
    }

    private void checkWChar()
    {
        if (!GIOPVersion.getGIOPVersion(giopMajor, giopMinor).allowSendingWideCharacters(orb))
            throw new MARSHAL("cannot send wchar in GIOP 1.0", 1330446341, CompletionStatus.COMPLETED_NO);
    }

    /**
     * GIOP 1.0 and 1.1: a two-byte code unit; GIOP 1.2: its length in an octet, then the bytes.
     */
    public void write_wchar(char c)
    {
        checkWChar();
        if (preGIOP12()) {
            writeShort((short) c);
        } else {
            write_octet((byte) 2);
            write_octet((byte) (c >>> 8));
            write_octet((byte) c);
        }
    }

    /**
     * GIOP 1.0 and 1.1: the number of code units with the terminating null, then the units;
     * GIOP 1.2: the number of octets, then UTF-16 big-endian without terminator.
     */
    public void write_wstring(String s)
    {
        if (s == null)
            throw new BAD_PARAM("null wstring", 1229125026, CompletionStatus.COMPLETED_NO);
        checkWChar();
        if (preGIOP12()) {
            // Under GIOP 1.0 and 1.1 the length counts code units plus the terminating zero unit.
            writeInt(s.length() + 1);
            for (int i = 0; i < s.length(); i++)
                writeShort((short) s.charAt(i));
            writeShort((short) 0);
        } else {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
            // Under GIOP 1.2 the length is in octets, twice the number of code units. An empty
            // wstring is just a zero length.
            writeInt(b.length);
            write_octet_array(b, 0, b.length);
        }
    }

    private int getCharCodeSet()
    {
        return charCodeSet != 0 ? charCodeSet : nativeCharCodeSet(orb);
    }

    /**
     * The char code set of data not bound to a connection: the ORB's native one.
     */
    static int nativeCharCodeSet(com.ibm.rmi.ORB orb)
    {
        return orb instanceof com.ibm.rmi.corba.ORB ? ((com.ibm.rmi.corba.ORB) orb).getCharEncoding() : ISO_8859_1;
    }

    static Charset charset(int codeSet)
    {
        String name = CodeSetMapping.mapToJavaEncoding(codeSet);
        if (name == null)
            throw new DATA_CONVERSION("Unknown code set 0x" + Integer.toHexString(codeSet), 1229125027,
                                      CompletionStatus.COMPLETED_NO);
        return Charset.forName(name);
    }

    private static byte[] encode(String s, int codeSet)
    {
        if (codeSet == ISO_8859_1) {
            byte[] b = new byte[s.length()];
            for (int i = 0; i < b.length; i++) {
                char c = s.charAt(i);
                if (c > 0xFF)
                    throw new DATA_CONVERSION("char 0x" + Integer.toHexString(c) + " is not in ISO 8859-1", 1229125024,
                                              CompletionStatus.COMPLETED_NO);
                b[i] = (byte) c;
            }
            return b;
        }
        return s.getBytes(charset(codeSet));
    }

    public void write_fixed(BigDecimal value)
    {
        // The digit count is at least the scale, since 0.05 has precision 1 but needs 2 digits.
        write_fixed(value, (short) Math.max(value.precision(), value.scale()), (short) value.scale());
    }

    /**
     * Packed decimal: the digits two a byte, most significant first, then the sign half-byte
     * (0xC, or 0xD if negative); an even number of digits gets a leading zero digit.
     */
    public void write_fixed(BigDecimal value, short digits, short scale)
    {
        // The value is rounded half up to the scale. The sign goes only in the last half-byte,
        // hence abs.
        String s = value.setScale(scale, java.math.RoundingMode.HALF_UP).unscaledValue().abs().toString();
        if (s.length() > digits)
            throw new DATA_CONVERSION("fixed " + value + " has more than " + digits + " digits", 1229125028,
                                      CompletionStatus.COMPLETED_NO);
        StringBuffer all = new StringBuffer();
        // digits | 1 makes the digit count odd, so the digits and the sign half-byte fill whole
        // bytes. For 12.5 with 4 digits and scale 1: "00125" is written as 0x00 0x12 0x5C.
        for (int i = s.length(); i < (digits | 1); i++)
            all.append('0');
        all.append(s);
        for (int i = 0; i < all.length(); i += 2) {
            int low = i + 1 < all.length() ? all.charAt(i + 1) - '0' : value.signum() < 0 ? 0xD : 0xC;
            write_octet((byte) ((all.charAt(i) - '0') << 4 | low));
        }
    }

    // ---------------------------------------------------------------------------------------
    // arrays

    public void write_octet_array(byte[] value, int off, int length)
    {
        while (length > 0) {
            reserve(1, 1);
            // Large arrays are split at the fragment end. On each round, reserve sends a full
            // fragment before more bytes go in.
            int n = isFragmentable() ? Math.min(length, fragmentSize - byteBuf.getWriteOffset()) : length;
            byteBuf.write(value, off, n);
            off += n;
            length -= n;
        }
    }

    public void write_boolean_array(boolean[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_boolean(value[off + i]);
    }

    public void write_char_array(char[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_char(value[off + i]);
    }

    public void write_wchar_array(char[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_wchar(value[off + i]);
    }

    public void write_short_array(short[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            writeShort(value[off + i]);
    }

    public void write_ushort_array(short[] value, int off, int length)
    {
        write_short_array(value, off, length);
    }

    public void write_long_array(int[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            writeInt(value[off + i]);
    }

    public void write_ulong_array(int[] value, int off, int length)
    {
        write_long_array(value, off, length);
    }

    public void write_longlong_array(long[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            writeLong(value[off + i]);
    }

    public void write_ulonglong_array(long[] value, int off, int length)
    {
        write_longlong_array(value, off, length);
    }

    public void write_float_array(float[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_float(value[off + i]);
    }

    public void write_double_array(double[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_double(value[off + i]);
    }

    public void write_any_array(Any[] value, int off, int length)
    {
        for (int i = 0; i < length; i++)
            write_any(value[off + i]);
    }

    // ---------------------------------------------------------------------------------------
    // TypeCodes, anys, objects

    public void write_TypeCode(TypeCode tc)
    {
        TypeCodeImpl.write(tc, this, new IdentityHashMap());
    }

    public void write_any(Any any)
    {
        write_TypeCode(any.type());
        any.write_value(this);
    }

    /**
     * A Java object as an any (RMI-IIOP java.lang.Object).
     */
    public void writeAnyOpt(Object obj)
    {
        Util.writeAny(this, obj);
    }

    public void write_Principal(Principal principal)
    {
        byte[] name = principal.name();
        writeInt(name.length);
        write_octet_array(name, 0, name.length);
    }

    /**
     * An object reference as its IOR; nil for null. Local objects cannot leave the process, and
     * the singleton ORB marshals none. A client callback object sent on a connection gets an IOR
     * that leads back over it.
     */
    public void write_Object(org.omg.CORBA.Object obj)
    {
        if (obj == null) {
            com.ibm.rmi.IOR.NULL.write(this);
            return;
        }
        if (obj instanceof LocalObject)
            throw new MARSHAL("LocalObjects cannot be marshaled", 1330446340, CompletionStatus.COMPLETED_NO);
        if (!(orb instanceof com.ibm.rmi.corba.ORB))
            throw new SecurityException("ORBSingleton: access denied");
        Delegate delegate = null;
        try {
            if (connection != null && obj instanceof ObjectImpl)
                delegate = ((ObjectImpl) obj)._get_delegate();
        } catch (BAD_OPERATION e) {
            // not connected yet: objectToIOR connects it
        }
        // A callback IOR leads back over the local host and port of the connection this stream is
        // bound to.
        if (delegate instanceof ClientDelegate && ((ClientDelegate) delegate).isClientCallback()) {
            TransportConnection tc = connection.getTransportConnection();
            ((ClientDelegate) delegate).getCallbackIOR(tc.getLocalHostName(), tc.getLocalPort()).write(this);
        } else {
            ((com.ibm.rmi.corba.ORB) orb).objectToIOR(obj).write(this);
        }
    }

    /**
     * A union on a boolean: TRUE and an object reference, or FALSE and a value.
     */
    public void write_abstract_interface(Object obj)
    {
        boolean isObject = obj instanceof org.omg.CORBA.Object;
        write_boolean(isObject);
        if (isObject)
            write_Object((org.omg.CORBA.Object) obj);
        else
            write_value((Serializable) obj);
    }

    public void write_Abstract(Object obj)
    {
        write_abstract_interface(obj);
    }

    public void write_Value(Serializable value)
    {
        write_value(value);
    }

    public String[] _truncatable_ids()
    {
        return new String[] { "IDL:omg.org/CORBA/DataOutputStream:1.0" };
    }

    // ---------------------------------------------------------------------------------------
    // values

    public void write_value(Serializable value)
    {
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, Class clz)
    {
        writeValue(value, null, null);
    }

    public void write_value(Serializable value, String repId)
    {
        writeValue(value, repId, null);
    }

    public void write_value(Serializable value, BoxedValueHelper helper)
    {
        writeValue(value, null, helper);
    }

    static ValueHandler valueHandler()
    {
        if (valueHandler == null)
            valueHandler = Util.createValueHandler();
        return valueHandler;
    }

    /**
     * Writes a value: null, an indirection to the same value written before, or a value tag,
     * (codebase,) repository id(s) and the state. IDL values write their state themselves
     * (StreamableValue, or CustomMarshal in chunks), boxed values through their helper (that of
     * the box repId names, else a String as a CORBA::WStringValue), and any other Serializable
     * through the RMI-IIOP value handler, chunked if it is custom marshaled. A value nested in a
     * chunked value is chunked too.
     */
    private void writeValue(Serializable value, String repId, BoxedValueHelper helper)
    {
        if (value == null) {
            writeValueTag(0);
            return;
        }
        if (valuePositions == null)
            valuePositions = new IdentityHashMap();
        Integer written = (Integer) valuePositions.get(value);
        if (written != null) {
            writeIndirection(written.intValue());
            return;
        }
        // The boxed helper's class name comes from the type the repository id names. It is only
        // looked up when the value does not marshal its own state.
        if (helper == null && repId != null && !(value instanceof StreamableValue) && !(value instanceof CustomMarshal))
            helper = boxedHelper(Utility.classNameOf(repId), value.getClass().getClassLoader());
        if (helper == null && value instanceof String)
            helper = new WStringValueHelper();
        if (helper == null && value instanceof ValueBase && !(value instanceof StreamableValue)
            && !(value instanceof CustomMarshal))
            helper = boxedHelper(value.getClass().getName(), value.getClass().getClassLoader());

        String[] repIds;
        String codebase = null;
        boolean chunked;
        Serializable rmiValue = null;
        if (helper != null) {
            repIds = new String[] { helper.get_id() };
            chunked = false;
        } else if (value instanceof ValueBase) {
            String[] ids = ((ValueBase) value)._truncatable_ids();
            repIds = repId != null ? new String[] { repId } : ids;
            // Custom marshaled IDL values, and values with truncatable base ids, are chunked.
            chunked = value instanceof CustomMarshal || repIds.length > 1;
        } else {
            // The value handler may substitute a replacement object. Its class, not the
            // original's, gives the repository id, codebase and chunking.
            rmiValue = valueHandler().writeReplace(value);
            Class clz = rmiValue.getClass();
            repIds = new String[] { valueHandler().getRMIRepositoryID(clz) };
            codebase = Util.getCodebase(clz);
            chunked = valueHandler().isCustomMarshaled(clz);
        }
        // A value nested in a chunked value must itself be chunked, or a reader skipping the outer
        // chunks could not find its end.
        chunked |= valueNesting > 0;

        // The position is recorded before the state is written, so a reference to this value from
        // inside its own state becomes an indirection. The identity map means equal but distinct
        // objects are each written in full.
        valuePositions.put(value, Integer.valueOf(startValue(codebase, repIds, chunked)));
        if (helper != null)
            helper.write_value(this, value);
        else if (value instanceof StreamableValue)
            ((StreamableValue) value)._write(this);
        else if (value instanceof CustomMarshal)
            ((CustomMarshal) value).marshal(this);
        else if (valueHandler() instanceof ValueHandlerMultiFormat) {
            ValueHandlerMultiFormat vh = (ValueHandlerMultiFormat) valueHandler();
            // Values are written in the partner's stream format, capped at what the value handler
            // supports. A partner at 2 with a handler at 1 gives 1.
            vh.writeValue(this, rmiValue, (byte) Math.min(streamFormatVersion, vh.getMaximumStreamFormatVersion()));
        } else
            valueHandler().writeValue(this, rmiValue);
        endValue(chunked);
    }

    /**
     * The BoxedValueHelper the IDL to Java mapping generates for a boxed value type, or null.
     */
    static BoxedValueHelper boxedHelper(String className, ClassLoader loader)
    {
        try {
            Object helper = Util.loadClass(className + "Helper", null, loader).getDeclaredConstructor().newInstance();
            return helper instanceof BoxedValueHelper ? (BoxedValueHelper) helper : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null (0) and indirection tags stand outside chunks, like value headers.
     */
    private void writeValueTag(int tag)
    {
        endChunk();
        writeTag(tag);
        // Inside a chunked value, data after a null or indirection tag needs a new chunk.
        startNewChunk = valueNesting > 0;
    }

    private void writeIndirection(int position)
    {
        writeValueTag(0xffffffff);
        // The indirection is the distance from the offset long itself back to the earlier value
        // tag, so it is negative. For example, a value tag at 40 and this long at 100 give -60. It
        // is computed before writeTag runs, and the tag above leaves the position 4-aligned.
        writeTag(position - get_offset());
        startNewChunk = valueNesting > 0;
    }

    /**
     * Writes a value header (ending the open chunk first) and enters the value.
     *
     * @return the position of the value tag
     */
    private int startValue(String codebase, String[] repIds, boolean chunked)
    {
        // A value header stands outside any chunk, so the open chunk is closed first.
        endChunk();
        startNewChunk = false;
        reserve(4, 4);
        int position = get_offset();
        // Value tag bits: 1 for a codebase, 2 for one repository id, 6 for a list of ids, 8 for
        // chunked. A chunked value with one id and no codebase gives 0x7fffff0a.
        putInt(0x7fffff00 | (codebase != null ? 1 : 0) | (repIds.length > 1 ? 6 : 2) | (chunked ? 8 : 0));
        if (codebase != null)
            write_string(codebase);
        if (repIds.length > 1)
            writeInt(repIds.length);
        for (int i = 0; i < repIds.length; i++)
            write_string(repIds[i]);
        if (chunked) {
            valueNesting++;
            startNewChunk = true;
        }
        return position;
    }

    /**
     * Leaves a value: a chunked one ends its chunk and writes its end tag; data of an enclosing
     * chunked value goes on in a new chunk.
     */
    private void endValue(boolean chunked)
    {
        if (chunked) {
            endChunk();
            startNewChunk = false;
            // The end tag is minus the nesting level, so the outermost chunked value ends with -1
            // and each inner level with one less.
            writeInt(-valueNesting);
            valueNesting--;
        }
        // Data of an enclosing chunked value goes on in a new chunk.
        startNewChunk = valueNesting > 0;
    }

    /**
     * Begins a nested custom value (RMI-IIOP stream format 2).
     */
    public void start_value(String repId)
    {
        startValue(null, new String[] { repId }, true);
    }

    public void end_value()
    {
        endValue(true);
    }
}
