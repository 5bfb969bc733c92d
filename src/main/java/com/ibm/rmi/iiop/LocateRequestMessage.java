/*
 * Represents a GIOP LocateRequest: a request id plus a target address. From GIOP 1.2 on,
 * addressingDisposition selects whether that address is an object key, a single profile, or a
 * whole IOR with a profile index. write marshals the header and body into a CDROutputStream, and
 * read parses them back with length checks that turn bad sizes into MARSHAL. writeExternal and
 * readExternal carry the same fields through Java externalization in matching order. writeContext
 * and createMessageContext wrap the message in a GIOPLocateRequestContext instead of writing bytes
 * here.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.util.buffer.ByteBuffer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public final class LocateRequestMessage extends Message {

    /**
     * Target form from GIOP 1.2 on: 0 is an object key, 1 is a profile, 2 is an IOR plus a profile
     * index. With any other value, write, read and the externalization methods handle no target at
     * all.
     */
    private short addressingDisposition = 0;
    /**
     * Written before GIOP 1.2 and for disposition 0. read fills it from every form except
     * disposition 1 with a nonzero profile index.
     */
    private ObjectKey objectKey;

    protected Profile profile;
    protected IOR ior;
    protected IOR initialIOR;
    /**
     * Set through setOrb, or by read from the input stream when unset. read uses it to build
     * Profile, IOR and the inner CDRInputStream.
     */
    protected com.ibm.CORBA.iiop.ORB orb;
    /**
     * Becomes true only in read, for disposition 1 with a nonzero profile index, where the profile
     * bytes are skipped and objectKey is left unset.
     */
    protected boolean needsReAddressing = false;

    public LocateRequestMessage(byte major, byte minor) {
        super(major, minor);
    }

    public LocateRequestMessage(int requestId, //
                                IOR ior, //
                                IOR initialIOR, //
                                byte major, //
                                byte minor, //
                                short addressingDisposition) {

        super(major, minor);

        setType(GIOPLocateRequest);
        this.requestId = requestId;

        this.ior = ior;

        this.initialIOR = initialIOR;

        // With a null ior, profile and objectKey stay null. write dereferences objectKey before
        // GIOP 1.2 and for disposition 0, and profile for disposition 1.
        if (null != ior) {
            profile = (Profile) ior.getProfile();
            objectKey = profile.getObjectKeyObject();
        }

        this.addressingDisposition = addressingDisposition;
    }

    /**
     * Java externalization needs this public no-argument constructor before readExternal fills in
     * the fields.
     */
    public LocateRequestMessage() {
    }

    public short getAddressingDisposition() {
        return addressingDisposition;
    }

    public IOR getIOR() {
        return ior;
    }

    public IOR getInitialIOR() {
        return initialIOR;
    }

    public void setIOR(IOR toSet) {
        ior = toSet;
    }

    // From Message
    @Override
    public void writeContext(CallLink link, GIOPConnectionContext context, ByteBuffer buffer) throws IOException {
        try {
            msgContext = new GIOPLocateRequestContext(this, buffer);
            context.writeMessage(link, msgContext, -1);

        } catch (Exception e) {

            // Any failure, checked or unchecked, is rethrown as IOException carrying only the
            // original exception's text.
            throw new IOException(e.toString());
        }

    }

    // From Message
    @Override
    public GIOPMessageContext createMessageContext(byte[] aBuffer) throws Exception {
        msgContext = new GIOPLocateRequestContext(this, aBuffer, getBodyOffset());
        return msgContext;
    }

    public Profile getProfile() {
        // Derived from ior on every call rather than taken from the profile field, so it can
        // differ from the profile set by read for disposition 1.
        return (Profile) ior.getProfile();
    }

    public ObjectKey getObjectKeyObject() {
        return objectKey;
    }

    public void setObjectKeyObject(ObjectKey obKey) {
        this.objectKey = obKey;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB _orb) {
        this.orb = _orb;
    }

    public boolean needsReAddressing() {
        return needsReAddressing;
    }

    // From Message
    @Override
    public void write(CDROutputStream os) throws SystemException {
        // The base class writes the GIOP message header first; the request id follows it.
        super.write(os);

        os.write_long(requestId);

        // Pre-GIOP 1.2
        if (preGIOP12()) {
            // The object key is written with a length prefix, so a 5-byte key goes out as the long
            // 5 followed by 5 octets.
            os.write_long(objectKey.length());
            os.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
        }
        // GIOP 1.2
        else {
            os.write_short(getAddressingDisposition());
            switch (getAddressingDisposition()) {
            case 0:
                os.write_long(objectKey.length());
                os.write_octet_array(objectKey.getBytes(), 0, objectKey.length());
                break;
            case 1:
                // A leading 0 tells read that the profile itself follows.
                os.write_long(0);
                profile.write(os);
                break;
            case 2:
                // The index of the profile in use precedes the whole IOR, and read uses it to pick
                // the profile back out.
                os.write_long(((com.ibm.rmi.IOR) ior).getUsedProfileIndex());
                ior.write(os);
                break;
            }
        }

        // IIOPOutputStream.writeTo checks this flag when deciding the trace dump.
        setHeaderWritten(true);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "write:246", "offset = " + getWriteOffset());
        }
    }

    /**
     * Read the body of this locate request from the stream
     */
    @Override
    public void read(InputStream is) throws SystemException {
        // The orb must be known before Profile or IOR objects are constructed below.
        if (orb == null)
            setOrb((com.ibm.CORBA.iiop.ORB) ((CDRInputStream) is).orb);
        // Pre-GIOP 1.2
        if (preGIOP12()) {
            // Only this branch reads the request id in this method; the GIOP 1.2 branch goes
            // straight to the disposition.
            requestId = is.read_long();

            int KeyLength = is.read_long();
            // The length is checked against the stream size before allocating. A length of
            // 0x7fffffff in a 100-byte message throws MARSHAL rather than attempting a 2 GB array.
            if (KeyLength < 0 || KeyLength > ((CDRInputStream) is).getSize()) {
                throw new MARSHAL("Encountered malformed request while reading locate request message " + //
                                  "(1) : ObjectKey length=0x" + //
                                  Integer.toHexString(KeyLength), //
                                  1229126022, //
                                  CompletionStatus.COMPLETED_NO);
            }
            byte[] tmp = new byte[KeyLength];
            is.read_octet_array(tmp, 0, KeyLength);
            objectKey = new ObjectKey(tmp);
        }
        // GIOP 1.2
        else {
            addressingDisposition = is.read_short();
            switch (addressingDisposition) {
            case 0: {
                int size = is.read_long();
                if (size < 0 || size > ((CDRInputStream) is).getSize()) {
                    throw new MARSHAL("Encountered malformed request while reading locate request message (2): ObjectKey length=0x" + Integer.toHexString(size), 1229126023,
                                      CompletionStatus.COMPLETED_NO);
                }
                byte[] array;
                try {
                    // If the allocation itself fails, the OutOfMemoryError is reported as the same
                    // MARSHAL.
                    array = new byte[size];
                } catch (java.lang.OutOfMemoryError e) {
                    throw new MARSHAL("Encountered malformed request while reading locate request message (2): ObjectKey length=0x" + Integer.toHexString(size), 1229126023,
                                      CompletionStatus.COMPLETED_NO);
                }
                is.read_octet_array(array, 0, size);

                objectKey = new ObjectKey(array);
                break;
            }
            case 1: {
                // A profile index of zero means the profile follows; otherwise its bytes are skipped.
                int prID = is.read_long();

                if (prID == 0) {
                    profile = new Profile(orb);
                    // A CDRInputStream parses the profile in place. Any other stream has its
                    // length-prefixed profile bytes copied into a new CDRInputStream.
                    if (is instanceof CDRInputStream) {
                        profile.read((CDRInputStream) is);
                    } else {
                        int size = is.read_long();
                        // Only a negative size is rejected here, because a plain InputStream
                        // offers no size to compare against.
                        if (size < 0) {
                            throw new MARSHAL("Encountered malformed request while reading locate request message (3): Profile length=0x" + Integer.toHexString(size), 1229126024,
                                              CompletionStatus.COMPLETED_NO);
                        }
                        byte[] data;
                        try {
                            data = new byte[size];
                        } catch (java.lang.OutOfMemoryError e) {
                            throw new MARSHAL("Encountered malformed request while reading locate request message (3): Profile length=0x" + Integer.toHexString(size), 1229126024,
                                              CompletionStatus.COMPLETED_NO);
                        }
                        is.read_octet_array(data, 0, data.length);
                        profile.read(new CDRInputStream(orb, data, data.length));
                    }
                    // Use already created, efficient object key object.
                    objectKey = profile.getObjectKeyObject();
                    break;
                }

                // With a nonzero index, the length-prefixed profile bytes are read and discarded,
                // and the message is flagged for re-addressing.
                int size = is.read_long();
                // The upper bound is enforced only when the stream is a CDRInputStream, since only
                // that type exposes its size.
                if (size < 0 || (is instanceof CDRInputStream && size > ((CDRInputStream) is).getSize())) {
                    throw new MARSHAL("Encountered malformed request while reading locate request message (4): Profile length=0x" + Integer.toHexString(size), 1229126025,
                                      CompletionStatus.COMPLETED_NO);
                }
                byte[] data;
                try {
                    data = new byte[size];
                } catch (java.lang.OutOfMemoryError e) {
                    throw new MARSHAL("Encountered malformed request while reading locate request message (4): Profile length=0x" + Integer.toHexString(size), 1229126025,
                                      CompletionStatus.COMPLETED_NO);
                }
                is.read_octet_array(data, 0, data.length);
                needsReAddressing = true;
                break;
            }

            case 2: {
                int profileIndex = is.read_long();

                // The whole IOR is read first, then the sent index selects its profile. A null
                // result from setIIOPProfileIndex is reported as INV_OBJREF.
                ior = new com.ibm.rmi.IOR(orb);
                ior.read(is);
                profile = ((com.ibm.rmi.IOR) ior).setIIOPProfileIndex(profileIndex);
                if (profile != null) {
                    objectKey = profile.getObjectKeyObject();
                } else {
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile", 1229125534,
                                         CompletionStatus.COMPLETED_NO);
                }
                break;
            }
            }
        }

        // Reset the body offset to the byte just after this header.
        setBodyOffset(((CDRInputStream) is).get_offset());

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "read:366", this + " bodyOffset =" + getBodyOffset());
        }
    }

    // From Message for Externalizable
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal must read the fields in this same order.
        super.writeExternal(out);
        // Before GIOP 1.2 only the key object is stored. From 1.2 on, the disposition comes first
        // so that readExternal can pick the matching branch.
        if (preGIOP12()) {
            out.writeObject(objectKey);
        } else {
            out.writeShort(getAddressingDisposition());
            switch (getAddressingDisposition()) {
            case 0:
                out.writeObject(objectKey);
                break;
            case 1:
                // Unlike write, disposition 1 here stores the profile without a leading index.
                writeProfile(out, profile);
                break;
            case 2:
                // The index is written before the IOR, matching readExternal, which reads an int
                // and then the IOR.
                out.writeInt(((com.ibm.rmi.IOR) ior).getUsedProfileIndex());
                writeIOR(out, ior);
                break;
            }
        }
    }

    // From Message for Externalizable
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        if (preGIOP12()) {
            objectKey = (ObjectKey) in.readObject();
        } else {
            addressingDisposition = in.readShort();
            switch (addressingDisposition) {
            case 0: {
                objectKey = (ObjectKey) in.readObject();
                break;
            }
            case 1: {
                // Disposition 1 always restores a profile here and derives objectKey from it,
                // unlike read, where a nonzero index skips the profile.
                profile = readProfile(in);
                objectKey = profile.getObjectKeyObject();
                break;
            }
            case 2: {
                // Same selection as in read: the stored index picks the profile, and a non-IIOP
                // choice raises INV_OBJREF.
                int profileIndex = in.readInt();
                ior = readIOR(in);
                profile = ((com.ibm.rmi.IOR) ior).setIIOPProfileIndex(profileIndex);
                if (profile != null) {
                    objectKey = profile.getObjectKeyObject();
                } else {
                    throw new INV_OBJREF("The profile indexed in the IOR is not an IIOP Profile", 1229125534,
                                         CompletionStatus.COMPLETED_NO);
                }
                break;
            }
            }
        }
    }
}
