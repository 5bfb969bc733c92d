package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.Profile;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.ras.Trace;
import com.ibm.rmi.ras.Utility;
import com.ibm.rmi.util.buffer.ByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;

/**
 * A GIOP message. This class writes and reads the 12-byte GIOP header
 * (magic "GIOP", version, flags: byte order bit 0 and fragment bit 1, type, message size), and is
 * itself the message for the types that carry nothing more: Fragment, CloseConnection,
 * MessageError, and LocateReply, whose body starts with the locate status. Subclasses add their
 * message headers. Once write has put the header into a stream's buffer, setType, setSize and
 * setFragmentToFollow update it there too.
 */
public class Message implements com.ibm.CORBA.iiop.Message, Externalizable
{
    private static final long serialVersionUID = 0L;

    public static final int GIOPMessageHeaderLength = 12;

    public static final int GIOPRequest = 0;
    public static final int GIOPReply = 1;
    public static final int GIOPCancelRequest = 2;
    public static final int GIOPLocateRequest = 3;
    public static final int GIOPLocateReply = 4;
    public static final int GIOPCloseConnection = 5;
    public static final int GIOPMessageError = 6;
    public static final int GIOPFragment = 7;

    /**
     * Indexed by the type constants above, so the order must stay Request (0) to Fragment (7).
     */
    private static final String[] TYPE_NAMES = {
        "Request", "Reply", "CancelRequest", "LocateRequest", "LocateReply", "CloseConnection",
        "MessageError", "Fragment"
    };

    /**
     * Version 1.0 unless the constructor gives another.
     */
    private byte major = 1;
    private byte minor = 0;
    private byte flags;
    /**
     * Stays -1 until a type is set, which getTypeName shows as "Unknown(-1)".
     */
    private int type = -1;
    // the whole message length, header included
    private int size = GIOPMessageHeaderLength;

    protected int requestId;
    protected int bodyOffset;
    protected GIOPMessageContextBase msgContext;

    private boolean headerWritten;
    // where write put the header, for the setters to update it
    private ByteBuffer headerBuffer;
    private int headerOffset;

    public Message()
    {
    }

    public Message(byte major, byte minor)
    {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Checks the GIOP header at off: the magic and a version from 1.0 to 1.2.
     *
     * @return the magic
     */
    public static int discriminate(byte[] buf, int off) throws GIOPVersionException
    {
        // The magic is always big-endian, whatever the flags say; 0x47494F50 is "GIOP" in ASCII.
        // buf must hold at least off + 6 bytes.
        int magic = (buf[off] & 0xFF) << 24 | (buf[off + 1] & 0xFF) << 16 | (buf[off + 2] & 0xFF) << 8 | (buf[off + 3] & 0xFF);
        if (magic != 0x47494F50)
            throw new GIOPVersionException("Not a GIOP message: 0x" + Integer.toHexString(magic));
        // The version bytes are signed, so the minor is checked against both 0 and 2; only major 1
        // passes.
        if (buf[off + 4] != 1 || buf[off + 5] < 0 || buf[off + 5] > 2)
            throw new GIOPVersionException("Unsupported GIOP version " + buf[off + 4] + "." + buf[off + 5]);
        return magic;
    }

    /**
     * Creates the message a GIOP header describes, with its version, flags, type and size set.
     */
    public static Message createMessage(byte[] buf, int off) throws GIOPVersionException
    {
        discriminate(buf, off);
        byte major = buf[off + 4];
        byte minor = buf[off + 5];
        Message msg;
        // createMessage reads up to off + 11, so the whole 12-byte header must be in buf. Any
        // other type byte, negative ones included, is a MARSHAL with COMPLETED_NO.
        switch (buf[off + 7]) {
        case GIOPRequest:
            msg = new RequestMessage(major, minor);
            break;
        case GIOPReply:
            msg = new ReplyMessage(major, minor);
            break;
        case GIOPCancelRequest:
            msg = new CancelRequestMessage(major, minor);
            break;
        case GIOPLocateRequest:
            msg = new LocateRequestMessage(major, minor);
            break;
        case GIOPMessageError:
            msg = new MessageErrorMessage(major, minor);
            break;
        case GIOPLocateReply:
        case GIOPCloseConnection:
        case GIOPFragment:
            msg = new Message(major, minor);
            break;
        default:
            throw new MARSHAL("Unknown GIOP message type " + buf[off + 7], 1229126041, CompletionStatus.COMPLETED_NO);
        }
        // Set directly; updateHeader would do nothing here anyway, since no header has been
        // written.
        msg.flags = buf[off + 6];
        msg.type = buf[off + 7];
        boolean little = (msg.flags & 1) != 0;
        int bodySize = 0;
        // The byte order comes from flag bit 0. For size bytes 00 00 01 00, big-endian gives 256
        // and little-endian gives 65536.
        for (int i = 0; i < 4; i++)
            bodySize |= (buf[off + 8 + i] & 0xFF) << (little ? 8 * i : 8 * (3 - i));
        // size counts the header, so a 256-byte body gives 268.
        msg.size = bodySize + GIOPMessageHeaderLength;
        return msg;
    }

    /**
     * A Fragment or CancelRequest message for the same request, in the same version.
     */
    public Message createAssociatedMessage(byte type)
    {
        // Only CancelRequest has its own class; every other type gets a plain Message.
        Message msg = type == GIOPCancelRequest ? new CancelRequestMessage(major, minor) : new Message(major, minor);
        // The new message has not been written, so this changes only the field.
        msg.setType(type);
        msg.requestId = requestId;
        return msg;
    }

    public int getType()
    {
        return type;
    }

    public String getTypeName()
    {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    public void setType(int type)
    {
        this.type = type;
        updateHeader(null);
    }

    public void setType(int type, byte[] buffer)
    {
        this.type = type;
        updateHeader(buffer);
    }

    public byte getGIOPMajor()
    {
        return major;
    }

    public byte getGIOPMinor()
    {
        return minor;
    }

    public boolean preGIOP12()
    {
        // True for GIOP 1.0 and 1.1.
        return major == 1 && minor < 2;
    }

    public boolean isLittleEndian()
    {
        return (flags & 1) != 0;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * @param size the whole message length, the GIOP header included
     */
    public void setSize(int size)
    {
        this.size = size;
        updateHeader(null);
    }

    public void setSize(byte[] buffer, int size)
    {
        this.size = size;
        updateHeader(buffer);
    }

    public boolean isFragmentToFollow()
    {
        return (flags & 2) != 0;
    }

    public void setFragmentToFollow(boolean fragment)
    {
        // Clears or sets only bit 1, so the byte order bit 0 is kept.
        flags = (byte) (fragment ? flags | 2 : flags & ~2);
        updateHeader(null);
    }

    public void setFragmentToFollow(byte[] buffer, boolean fragment)
    {
        flags = (byte) (fragment ? flags | 2 : flags & ~2);
        updateHeader(buffer);
    }

    /**
     * Writes flags, type and size (header bytes 6 to 11) into the given buffer, or else into the
     * stream buffer write put the header in.
     */
    private void updateHeader(byte[] buffer)
    {
        // Before write, and with no array given, only the fields change.
        if (buffer == null && headerBuffer == null)
            return;
        // Bytes 8 to 11 hold the body length, without the header.
        int bodySize = size - GIOPMessageHeaderLength;
        for (int i = 6; i < 12; i++) {
            // For i = 8 the shift is 0 when little-endian and 24 when big-endian. So a body of 256
            // is written 00 00 01 00 big-endian and 00 01 00 00 little-endian.
            byte b = i == 6 ? flags : i == 7 ? (byte) type
                : (byte) (bodySize >>> (isLittleEndian() ? 8 * (i - 8) : 8 * (11 - i)));
            // A given array is taken to hold the header at index 0. headerBuffer instead is
            // indexed from headerOffset.
            if (buffer != null)
                buffer[i] = b;
            else
                headerBuffer.setByte(headerOffset + i, b);
        }
    }

    public int getRequestId()
    {
        return requestId;
    }

    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    public int getBodyOffset()
    {
        return bodyOffset;
    }

    public void setBodyOffset(int bodyOffset)
    {
        this.bodyOffset = bodyOffset;
    }

    public boolean headerWritten()
    {
        return headerWritten;
    }

    public void setHeaderWritten(boolean headerWritten)
    {
        this.headerWritten = headerWritten;
    }

    /**
     * The number of bytes written from the start of this message's header.
     */
    public int getWriteOffset()
    {
        // 0 until write has run.
        return headerBuffer == null ? 0 : headerBuffer.getWriteOffset() - headerOffset;
    }

    /**
     * Forgets where the header was written, before the message is written again.
     */
    public void resetPositions()
    {
        // After this, the setters no longer patch the buffer the header was written into before.
        headerBuffer = null;
        headerWritten = false;
    }

    public GIOPMessageContextBase getMessageContext()
    {
        return msgContext;
    }

    public void write(org.omg.CORBA.portable.OutputStream stream)
    {
        write((CDROutputStream) stream);
    }

    /**
     * Writes the GIOP header, in the byte order of the stream; the size is set when the message
     * is complete.
     */
    public void write(CDROutputStream out)
    {
        // Must come before the flags octet is written, so the header declares the same byte order
        // the body is encoded in.
        flags = (byte) (out.littleEndian ? flags | 1 : flags & ~1);
        headerBuffer = out.byteBuf;
        // Recorded before the magic, so updateHeader can index header bytes 6 to 11 from here.
        headerOffset = headerBuffer.getWriteOffset();
        out.write_octet((byte) 'G');
        out.write_octet((byte) 'I');
        out.write_octet((byte) 'O');
        out.write_octet((byte) 'P');
        out.write_octet(major);
        out.write_octet(minor);
        out.write_octet(flags);
        out.write_octet((byte) type);
        // Until setSize is called, size is the header length alone, so 0 is written here and
        // patched later.
        out.write_ulong(size - GIOPMessageHeaderLength);
    }

    /**
     * Reads what follows the GIOP header: only a LocateReply before GIOP 1.2 has a request id
     * there (from 1.2 on the input stream reads it).
     */
    public void read(InputStream in)
    {
        if (type == GIOPLocateReply && preGIOP12())
            requestId = in.read_long();
        // The body starts after any request id read above.
        setBodyOffset(((CDRInputStream) in).get_offset());
    }

    /**
     * Marshals the header into a buffer of its own, for the channel framework to send before the
     * body: a GIOP 1.2 Fragment header with its request id, and a GIOP 1.2 header padded to 8
     * bytes when a body follows.
     */
    public ByteBuffer writeHeader(boolean writeBody, boolean moreFragments)
    {
        // A header stream of its own, big-endian.
        CDROutputStream out = new CDROutputStream(null, false);
        // Set before write, so the flags octet written already carries bit 1.
        setFragmentToFollow(moreFragments);
        write(out);
        // A GIOP 1.2 Fragment header is 16 bytes: the 12-byte GIOP header and a 4-byte request id.
        if (type == GIOPFragment && !preGIOP12())
            out.write_long(requestId);
        if (writeBody)
            out.checkPadding();
        return out.byteBuf;
    }

    /**
     * The input stream for the body of this message, read from buf.
     */
    public IIOPInputStream getStreamObject(ORB orb, Connection conn, byte[] buf, int bodyOffset) throws Exception
    {
        // Kept here because createMessageContext later reads it through getBodyOffset.
        this.bodyOffset = bodyOffset;
        return new IIOPInputStream(conn, buf, this, 0, bodyOffset);
    }

    public GIOPMessageContext createMessageContext(byte[] buf) throws Exception
    {
        // getBodyOffset must already be set, by read or getStreamObject.
        msgContext = new GIOPMessageContextBase(this, buf, getBodyOffset());
        return msgContext;
    }

    /**
     * The context the channel framework sends this message through.
     */
    protected GIOPMessageContextBase newMessageContext(ByteBuffer buffer) throws Exception
    {
        return new GIOPMessageContextBase(this, buffer);
    }

    public void writeContext(CallLink link, GIOPConnectionContext context, ByteBuffer buffer) throws IOException
    {
        try {
            msgContext = newMessageContext(buffer);
            context.writeMessage(link, msgContext, -1);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
    }

    public void writeContext(OutputStream out, ByteBuffer buffer) throws IOException
    {
        try {
            msgContext = newMessageContext(buffer);
        } catch (Exception e) {
            throw new IOException(e.toString(), e);
        }
        // Outside the try, so an IOException from write reaches the caller unwrapped.
        msgContext.write(out, -1);
    }

    /**
     * Comm trace of an outgoing message.
     */
    public void dumpMessage(WsByteBuffer[] buffers, GIOPConnection conn)
    {
        byte[] bytes = WsByteBufferUtils.asByteArray(buffers);
        Trace.dump(Utility.getMessage("Trace.outGoing"), true, true, bytes, bytes.length, 0, conn);
    }

    public String toString()
    {
        return getClass().getName() + "[GIOP " + major + "." + minor + " " + getTypeName() + " id=" + requestId
            + " size=" + size + (isFragmentToFollow() ? " more fragments" : "") + "]";
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // Must match readExternal field for field. headerBuffer, headerWritten and msgContext are
        // not written, so a message read back has no header buffer for the setters to patch.
        out.writeByte(major);
        out.writeByte(minor);
        out.writeByte(flags);
        out.writeInt(type);
        out.writeInt(size);
        out.writeInt(requestId);
        out.writeInt(bodyOffset);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        major = in.readByte();
        minor = in.readByte();
        flags = in.readByte();
        type = in.readInt();
        size = in.readInt();
        requestId = in.readInt();
        bodyOffset = in.readInt();
    }

    /**
     * An IOR written by writeExternal, in its "IOR:" form.
     */
    public static void writeIOR(ObjectOutput out, IOR ior) throws IOException
    {
        // A null IOR goes out as a null object, and readIOR gives null back.
        out.writeObject(ior == null ? null : ior.stringify());
    }

    public static IOR readIOR(ObjectInput in) throws IOException, ClassNotFoundException
    {
        String str = (String) in.readObject();
        return str == null ? null : new com.ibm.rmi.IOR(singleton(), str);
    }

    /**
     * A profile written by writeExternal, as the octet sequence Profile.write makes.
     */
    public static void writeProfile(ObjectOutput out, Profile profile) throws IOException
    {
        CDROutputStream os = new CDROutputStream(profile.getFactory());
        profile.write(os);
        // Written as a byte[] object, which readProfile casts back.
        out.writeObject(os.toByteArray());
        os.releaseBuffer();
    }

    public static Profile readProfile(ObjectInput in) throws IOException, ClassNotFoundException
    {
        byte[] data = (byte[]) in.readObject();
        Profile profile = new Profile(singleton());
        profile.read(new CDRInputStream(singleton(), data, data.length));
        return profile;
    }

    // messages read back from Java serialization are bound to the singleton ORB
    private static com.ibm.rmi.ORB singleton()
    {
        // The no-argument ORB.init returns the singleton ORB. The cast throws ClassCastException
        // if that singleton is not a com.ibm.rmi.ORB.
        return (com.ibm.rmi.ORB) org.omg.CORBA.ORB.init();
    }
}
