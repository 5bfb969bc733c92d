package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

/**
 * IOP::IOR { string type_id; sequence&lt;TaggedProfile&gt; profiles; }. IIOP profiles
 * (TAG_INTERNET_IOP) are held as com.ibm.rmi.Profile, any other profile as its raw tag and data.
 * The profile in use is the first IIOP profile unless setIIOPProfileIndex picks another. An IOR
 * with no profile is the nil reference.
 */
public class IOR implements com.ibm.CORBA.iiop.IOR
{
    /**
     * The nil object reference.
     */
    public static final IOR NULL = new IOR(null);

    /**
     * Null only for NULL. The string constructor and stringify() use it to make streams.
     */
    private final ORB orb;
    private String typeId = "";
    // com.ibm.rmi.Profile for TAG_INTERNET_IOP, TaggedProfile for any other tag
    private Object[] profiles = new Object[0];
    /**
     * Index of the IIOP profile in use. It is -1 when there is none (nil, or foreign profiles
     * only), and every accessor checks it before indexing.
     */
    private int used = -1;

    public IOR(ORB orb)
    {
        this.orb = orb;
    }

    /**
     * An IOR with the one given IIOP profile; a profile without host makes a headless IOR.
     */
    public IOR(ORB orb, String typeId, Profile profile)
    {
        this(orb);
        this.typeId = typeId;
        // The single profile is IIOP, so it is the one in use.
        profiles = new Object[] { profile };
        used = 0;
    }

    public IOR(ORB orb, String typeId, String host, int port, ObjectKey key)
    {
        this(orb, typeId, new Profile(orb, host, port, key));
    }

    /**
     * Reads the "IOR:" form made by stringify.
     */
    public IOR(ORB orb, String str)
    {
        this(orb);
        // The hex after "IOR:" needs an even number of digits. Since "IOR:" has 4 chars, that
        // means an even total length. Example: "IOR:" plus 8 digits is 12 chars and gives 4 bytes.
        if (!str.startsWith("IOR:") || (str.length() & 1) != 0)
            throw new BAD_PARAM("Bad stringified IOR: " + str, 1330446345, CompletionStatus.COMPLETED_NO);
        byte[] data = new byte[(str.length() - 4) / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (Utility.hexOf(str.charAt(4 + 2 * i)) << 4 | Utility.hexOf(str.charAt(5 + 2 * i)));
        CDRInputStream in = orb.newInputStream(data, data.length);
        // The data is an encapsulation: its first octet is the byte order flag, which stringify
        // writes with putEndian.
        in.consumeEndian();
        read(in);
    }

    public com.ibm.CORBA.iiop.Profile getProfile()
    {
        return used < 0 ? null : (Profile) profiles[used];
    }

    public String getTypeId()
    {
        return typeId;
    }

    public String getCodebase()
    {
        return used < 0 ? null : ((Profile) profiles[used]).getCodebase();
    }

    public boolean isNil()
    {
        return profiles.length == 0;
    }

    /**
     * A bootstrap IOR is one whose profile was made with its partner ORB version unknown.
     */
    public boolean isBootstrap()
    {
        // The used check keeps getProfile from returning null here. Without an IIOP profile in
        // use, both tests are false.
        return used >= 0 && getProfile().getPartnerVersion() == PartnerVersionUtil.pack((short) -1, (short) -1);
    }

    public boolean isHeadless()
    {
        return used >= 0 && getProfile().getHost() == null;
    }

    public boolean isEquivalent(com.ibm.CORBA.iiop.IOR ior)
    {
        // Only the profiles in use are compared, and type ids are ignored.
        return ior != null && used >= 0 && ior.getProfile() != null
            && ((Profile) profiles[used]).isEquivalent(ior.getProfile());
    }

    public int getUsedProfileIndex()
    {
        return used;
    }

    /**
     * Makes the profile at the given index the one in use; null (and no change) when that
     * profile is no IIOP profile.
     */
    public Profile setIIOPProfileIndex(int index)
    {
        // Foreign-tag profiles cannot be selected. This keeps used always pointing at a Profile,
        // so the casts elsewhere hold.
        if (index < 0 || index >= profiles.length || !(profiles[index] instanceof Profile))
            return null;
        used = index;
        return (Profile) profiles[index];
    }

    public String stringify()
    {
        return stringify(orb);
    }

    public String stringify(ORB orb)
    {
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();
        write(out);
        String str = "IOR:" + Utility.bytesToHexString(out.toByteArray());
        // The buffer goes back only after its bytes are built into the string.
        out.releaseBuffer();
        return str;
    }

    public void read(InputStream in)
    {
        typeId = in.read_string();
        int count = in.read_ulong();
        // The profile count is an unsigned long read into an int. A count above 2^31-1 arrives
        // negative and is rejected here as MARSHAL.
        if (count < 0)
            throw new MARSHAL("IOR with 0x" + Integer.toHexString(count) + " profiles", 1229126040, CompletionStatus.COMPLETED_NO);
        profiles = new Object[count];
        // Reset so that rereading an IOR drops the index into its old profiles.
        used = -1;
        for (int i = 0; i < count; i++) {
            int tag = in.read_ulong();
            byte[] data = new byte[in.read_ulong()];
            in.read_octet_array(data, 0, data.length);
            if (tag == TAG_INTERNET_IOP.value) {
                Profile profile = new Profile(orb);
                profile.read(data);
                profiles[i] = profile;
                // The first IIOP profile becomes the one in use; setIIOPProfileIndex can pick a
                // later one.
                if (used < 0)
                    used = i;
            } else {
                // Other tags keep their raw bytes, so write sends them back unchanged.
                profiles[i] = new TaggedProfile(tag, data);
            }
        }
    }

    public void write(OutputStream out)
    {
        out.write_string(typeId);
        out.write_ulong(profiles.length);
        for (int i = 0; i < profiles.length; i++) {
            if (profiles[i] instanceof Profile) {
                out.write_ulong(TAG_INTERNET_IOP.value);
                ((Profile) profiles[i]).write((CDROutputStream) out);
            } else {
                TaggedProfile tp = (TaggedProfile) profiles[i];
                out.write_ulong(tp.tag);
                out.write_ulong(tp.profile_data.length);
                out.write_octet_array(tp.profile_data, 0, tp.profile_data.length);
            }
        }
    }

    public String toString()
    {
        // Shows the type id and profile count only, not profile data.
        return "IOR[" + typeId + ", " + profiles.length + " profile(s)]";
    }
}
