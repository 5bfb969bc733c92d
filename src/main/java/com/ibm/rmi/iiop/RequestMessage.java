/*
 * Encodes and decodes a GIOP Request header in CDR, picking the layout from the message's GIOP
 * minor version. On the sending side, write emits the common header, then the request fields, and
 * marks where the body begins. On the receiving side, read parses the fields back and records the
 * body offset that getStreamObject and the message contexts build on. Service contexts live in one
 * ServiceContextList that both directions and the accessors share. writeExternal and readExternal
 * carry the decoded state through Java serialization in a fixed field order.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.portable.InputStream;

/**
 * GIOP Request message (type 0). The 1.0 and 1.1 headers carry service contexts, request id,
 * response_expected, (1.1: three reserved octets,) object key, operation and principal; the 1.2
 * header carries request id, response flags, three reserved octets, the target address (object
 * key, profile or IOR by addressing disposition), operation and service contexts, and the body
 * that follows is aligned on 8 bytes.
 */
public final class RequestMessage extends Message implements com.ibm.CORBA.iiop.RequestMessage
{
    private static final long serialVersionUID = 0L;

    /**
     * Shared by the accessors, write and read; setServiceContexts swaps in another list object
     * rather than copying entries.
     */
    private ServiceContextList serviceContexts = new ServiceContextList();
    private boolean responseExpected;
    private IOR initialIOR;
    private IOR ior;
    private ObjectKey objectKey;
    private String operation;
    /**
     * Used only from GIOP 1.2 on: 0 sends the object key, 1 the IIOP profile, any other value the
     * whole IOR.
     */
    private short addressingDisposition;

    public RequestMessage()
    {
    }

    public RequestMessage(byte major, byte minor)
    {
        super(major, minor);
    }

    /**
     * A request to send. The target is the object key of ior's profile, or for GIOP 1.2 the
     * profile or IOR itself as the addressing disposition says. Principals are not sent: the
     * principal field (before GIOP 1.2) always goes out empty.
     */
    public RequestMessage(ServiceContext[] serviceContexts, int requestId, boolean responseExpected,
                          IOR initialIOR, IOR ior, String operation, Principal principal,
                          byte major, byte minor, short addressingDisposition)
    {
        super(major, minor);
        setType(GIOPRequest);
        this.requestId = requestId;
        this.responseExpected = responseExpected;
        this.initialIOR = initialIOR;
        this.ior = ior;
        // ior must be non-null. The object key is fixed here from its current profile, and setIOR
        // does not change it; only setObjectKey or read do.
        this.objectKey = ior.getProfile().getObjectKeyObject();
        this.operation = operation;
        this.addressingDisposition = addressingDisposition;
        this.serviceContexts.set(serviceContexts);
    }

    public boolean isResponseExpected()
    {
        return responseExpected;
    }

    public String getOperation()
    {
        return operation;
    }

    public ObjectKey getObjectKeyObject()
    {
        return objectKey;
    }

    public void setObjectKey(ObjectKey objectKey)
    {
        this.objectKey = objectKey;
    }

    public byte[] getAdapterId()
    {
        return objectKey.getAdapterId();
    }

    public IOR getInitialIOR()
    {
        return initialIOR;
    }

    public IOR getIOR()
    {
        return ior;
    }

    public void setIOR(com.ibm.rmi.IOR ior)
    {
        this.ior = ior;
    }

    public short getAddressingDisposition()
    {
        return addressingDisposition;
    }

    public ServiceContext[] getServiceContextList()
    {
        return serviceContexts.get();
    }

    public ServiceContext getServiceContext(int id)
    {
        return serviceContexts.getServiceContext(id);
    }

    public boolean setServiceContext(ServiceContext context, boolean replace)
    {
        return serviceContexts.add(context, replace);
    }

    public void resetServiceContextList(ServiceContext[] contexts)
    {
        serviceContexts.set(contexts);
    }

    public ServiceContextList getServiceContexts()
    {
        return serviceContexts;
    }

    public void setServiceContexts(ServiceContextList serviceContexts)
    {
        this.serviceContexts = serviceContexts;
    }

    public void write(CDROutputStream out)
    {
        super.write(out);
        // GIOP 1.0 and 1.1 share one layout and differ only in the reserved octets.
        if (preGIOP12()) {
            writeServiceContexts(out);
            out.write_ulong(requestId);
            out.write_boolean(responseExpected);
            // Only minor 1 has the three reserved octets; 1.0 goes straight from response_expected
            // to the key.
            if (getGIOPMinor() == 1) {
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
                out.write_octet((byte) 0);
            }
            writeKey(out);
            out.write_string(operation);
            // An empty principal: an octet sequence of length 0.
            out.write_ulong(0);
        } else {
            out.write_ulong(requestId);
            // SYNC_WITH_TARGET for a two-way request, SYNC_NONE for a oneway
            out.write_octet((byte) (responseExpected ? 3 : 0));
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            out.write_octet((byte) 0);
            // Selects the GIOP 1.2 TargetAddress union branch; the reader must see the same
            // discriminator to parse what follows.
            out.write_short(addressingDisposition);
            switch (addressingDisposition) {
            case 0:
                writeKey(out);
                break;
            case 1:
                // The profile's tag, written as 0 (TAG_INTERNET_IOP); read skips this ulong.
                out.write_ulong(0);
                ((Profile) ior.getProfile()).write(out);
                break;
            default:
                // The selected profile index goes before the IOR so the receiver knows which
                // profile carries the key.
                out.write_ulong(((com.ibm.rmi.IOR) ior).getUsedProfileIndex());
                ior.write(out);
                break;
            }
            out.write_string(operation);
            writeServiceContexts(out);
            // The 8-byte alignment is only pending, so no padding is emitted when no body bytes
            // follow.
            out.setPaddingPending();
        }
        setHeaderWritten(true);
        // The body starts here: a request keeps its position so that it can be sent again.
        if (out instanceof ClientRequestImpl) {
            // Flushes any pending alignment first, so the recorded body position lies after the
            // padding, where the body really starts.
            out.checkPadding();
            ((ClientRequestImpl) out).recordBodyPosition();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(4112L, this, "write:193", "offset = " + getWriteOffset());
    }

    private void writeKey(CDROutputStream out)
    {
        // The key is sent as a CDR octet sequence: ulong length, then the bytes.
        out.write_ulong(objectKey.length());
        out.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
    }

    private void writeServiceContexts(CDROutputStream out)
    {
        ServiceContext[] contexts = serviceContexts.get();
        // A count followed by each context; a context that is not a com.ibm.rmi.ServiceContext
        // fails the cast.
        out.write_ulong(contexts.length);
        for (int i = 0; i < contexts.length; i++)
            ((com.ibm.rmi.ServiceContext) contexts[i]).write(out);
    }

    /**
     * Reads the request header; from GIOP 1.2 on, the input stream has already read the request
     * id.
     */
    public void read(InputStream in)
    {
        // The caller must pass a CDRInputStream, or this cast throws ClassCastException.
        CDRInputStream cdr = (CDRInputStream) in;
        if (preGIOP12()) {
            readServiceContexts(cdr);
            requestId = in.read_ulong();
            responseExpected = in.read_boolean();
            if (getGIOPMinor() == 1)
                in.read_octet_array(new byte[3], 0, 3);
            objectKey = new ObjectKey(readOctets(cdr));
            operation = in.read_string();
            // The principal is read only to move past it and is discarded.
            readOctets(cdr);
        } else {
            // Only bit 0 of the response flags decides: 3 (SYNC_WITH_TARGET) or 1 give true, 0
            // gives false.
            responseExpected = (in.read_octet() & 1) != 0;
            in.read_octet_array(new byte[3], 0, 3);
            addressingDisposition = in.read_short();
            switch (addressingDisposition) {
            case 0:
                objectKey = new ObjectKey(readOctets(cdr));
                break;
            case 1:
                // Skips the profile tag that write puts before the profile.
                in.read_ulong();
                Profile profile = new Profile(cdr.orb);
                profile.read(cdr);
                objectKey = profile.getObjectKeyObject();
                break;
            case 2:
                int index = in.read_ulong();
                com.ibm.rmi.IOR target = new com.ibm.rmi.IOR(cdr.orb);
                target.read(in);
                // Returns null when the profile at that index is not IIOP, and then no object key
                // can be taken from it.
                if (target.setIIOPProfileIndex(index) == null)
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile", 1229125534,
                                         CompletionStatus.COMPLETED_NO);
                // A target read off the wire serves as both the initial and the current IOR.
                ior = initialIOR = target;
                objectKey = target.getProfile().getObjectKeyObject();
                break;
            default:
                throw new MARSHAL("Bad addressing disposition " + addressingDisposition, 1229126042,
                                  CompletionStatus.COMPLETED_NO);
            }
            operation = in.read_string();
            readServiceContexts(cdr);
            // A request with no body may end right after the service contexts, so alignment to 8
            // is enforced only when bytes remain.
            if (!cdr.isAtEnd())
                cdr.alignAndCheck(8, 0);
        }
        // Everything after this offset is the request body.
        setBodyOffset(cdr.get_offset());
    }

    private static byte[] readOctets(CDRInputStream in)
    {
        int length = in.read_ulong();
        // A ulong of 0xFFFFFFFF reads as -1 and is rejected here. A length beyond the whole stream
        // size is rejected as well, so a corrupt header cannot cause a huge allocation.
        if (length < 0 || length > in.getSize())
            throw new MARSHAL("Encountered malformed request header: length 0x" + Integer.toHexString(length),
                              1229126021, CompletionStatus.COMPLETED_NO);
        byte[] data = new byte[length];
        in.read_octet_array(data, 0, length);
        return data;
    }

    private void readServiceContexts(CDRInputStream in)
    {
        int length = in.read_ulong();
        // Same bound as readOctets, applied to the context count before the array is allocated.
        if (length < 0 || length > in.getSize())
            throw new MARSHAL("Encountered malformed request header: 0x" + Integer.toHexString(length) + " service contexts",
                              1229126021, CompletionStatus.COMPLETED_NO);
        ServiceContext[] contexts = new ServiceContext[length];
        for (int i = 0; i < length; i++) {
            com.ibm.rmi.ServiceContext sc = new com.ibm.rmi.ServiceContext();
            sc.read(in);
            contexts[i] = sc;
        }
        // Replaces, rather than merges with, any contexts already in the list.
        serviceContexts.set(contexts);
    }

    public IIOPInputStream getStreamObject(ORB orb, Connection conn, byte[] buf, int bodyOffset) throws Exception
    {
        // Overrides the offset that read recorded with the one the caller computed for buf.
        this.bodyOffset = bodyOffset;
        // The server-side stream covers buf from position 0 and begins unmarshalling the body at
        // bodyOffset.
        return new ServerRequestImpl(conn, buf, this, 0, bodyOffset);
    }

    public GIOPMessageContext createMessageContext(byte[] buf) throws Exception
    {
        // Kept in msgContext so later users of this message find the same context.
        msgContext = new GIOPRequestContext(this, buf, getBodyOffset());
        return msgContext;
    }

    protected GIOPMessageContextBase newMessageContext(ByteBuffer buffer) throws Exception
    {
        return new GIOPRequestContext(this, buffer);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        // readExternal must read the fields back in exactly this order and with the same types.
        super.writeExternal(out);
        out.writeObject(serviceContexts);
        out.writeBoolean(responseExpected);
        out.writeObject(operation);
        out.writeShort(addressingDisposition);
        out.writeObject(objectKey);
        // IORs go through writeIOR rather than writeObject, and readIOR reads them back.
        writeIOR(out, initialIOR);
        writeIOR(out, ior);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        serviceContexts = (ServiceContextList) in.readObject();
        responseExpected = in.readBoolean();
        operation = (String) in.readObject();
        addressingDisposition = in.readShort();
        objectKey = (ObjectKey) in.readObject();
        initialIOR = readIOR(in);
        ior = readIOR(in);
    }
}
