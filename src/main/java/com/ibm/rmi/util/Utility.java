package com.ibm.rmi.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Static helpers used across the ORB.
 */
public final class Utility {

    private Utility() {
    }

    /** The most distinct byte arrays kept by canonicalByteArray. */
    private static final int CANONICAL_ARRAYS = 256;

    /** Content (a java.nio.ByteBuffer over the array) to the canonical array, least recently used first. */
    private static final Map canonicalArrays = new LinkedHashMap(16, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > CANONICAL_ARRAYS;
        }
    };

    private static final String HEX = "0123456789abcdef";

    /**
     * Returns the one shared array with the given contents, so that the many
     * profiles carrying the same component data hold one copy of it. The
     * result must not be changed.
     *
     * @param copy whether data may change later, so that a copy of it must
     *        be kept rather than data itself
     */
    public static byte[] canonicalByteArray(byte[] data, boolean copy) {
        synchronized (canonicalArrays) {
            // ByteBuffer equality and hash compare the bytes, so arrays with the same contents
            // find the same entry. wrap does not copy.
            byte[] known = (byte[]) canonicalArrays.get(java.nio.ByteBuffer.wrap(data));
            if (known == null) {
                // With copy false the caller's array becomes the shared one, so the caller must
                // never change it.
                known = copy ? data.clone() : data;
                // The key wraps the kept array, not data, so a later change to data cannot alter a
                // key inside the map.
                canonicalArrays.put(java.nio.ByteBuffer.wrap(known), known);
            }
            return known;
        }
    }

    /**
     * The Java class name a repository id maps to: "IDL:omg.org/CORBA/BAD_PARAM:1.0"
     * gives "org.omg.CORBA.BAD_PARAM", "IDL:M/V:1.0" gives "M.V" and
     * "RMI:a.B\U0024C:0123456789ABCDEF" gives "a.B$C" (an RMI id writes
     * the characters it escapes as \U and four hex digits).
     */
    public static String classNameOf(String repId) {
        // The name is the text between the 4-character prefix and the next ':'. The id must have
        // that colon, or substring throws.
        String name = repId.substring(4, repId.indexOf(':', 4));
        if (repId.startsWith("RMI:")) {
            StringBuffer sb = new StringBuffer(name);
            // Each \U and its four hex digits, six characters, become one character. "B\U0024C"
            // becomes "B$C". The search resumes after the inserted character.
            for (int i = sb.indexOf("\\U"); i >= 0; i = sb.indexOf("\\U", i + 1))
                sb.replace(i, i + 6, String.valueOf((char) Integer.parseInt(sb.substring(i + 2, i + 6), 16)));
            return sb.toString();
        }
        // The 8-character "omg.org/" prefix becomes "org/omg/".
        if (name.startsWith("omg.org/"))
            name = "org/omg/" + name.substring(8);
        return name.replace('/', '.');
    }

    /**
     * The repository id of a system exception, e.g. "IDL:omg.org/CORBA/BAD_PARAM:1.0".
     */
    private static String repositoryIdOf(SystemException ex) {
        String name = ex.getClass().getName().replace('.', '/');
        // This is the inverse of classNameOf for IDL ids. org.omg.CORBA.BAD_PARAM gives
        // IDL:omg.org/CORBA/BAD_PARAM:1.0.
        if (name.startsWith("org/omg/"))
            name = "omg.org/" + name.substring(8);
        return "IDL:" + name + ":1.0";
    }

    /**
     * Marshals a system exception: repository id, minor code and completion
     * status.
     */
    public static void writeSystemException(SystemException ex, OutputStream out) {
        out.write_string(repositoryIdOf(ex));
        out.write_ulong(ex.minor);
        // The completion status is written as its enum value, COMPLETED_YES being 0, as an
        // unsigned long.
        out.write_ulong(ex.completed.value());
    }

    /**
     * The TypeCode of a system exception: an exception with the members
     * minor (unsigned long) and completed (CompletionStatus).
     */
    public static TypeCode typeSystemException(SystemException ex) {
        ORB orb = ORB.init();
        // The members follow the order of the CompletionStatus values 0, 1 and 2, matching what
        // writeSystemException writes.
        TypeCode completed = orb.create_enum_tc("IDL:omg.org/CORBA/CompletionStatus:1.0",
            "CompletionStatus", new String[] { "COMPLETED_YES", "COMPLETED_NO", "COMPLETED_MAYBE" });
        StructMember[] members = {
            new StructMember("minor", orb.get_primitive_tc(TCKind.tk_ulong), null),
            new StructMember("completed", completed, null)
        };
        String name = ex.getClass().getName();
        // The exception's simple name is taken from its class name, for example "BAD_PARAM".
        return orb.create_exception_tc(repositoryIdOf(ex), name.substring(name.lastIndexOf('.') + 1), members);
    }

    /**
     * The bytes as lower case hex digits, two a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            sb.append(HEX.charAt((bytes[i] >> 4) & 0xF)).append(HEX.charAt(bytes[i] & 0xF));
        return sb.toString();
    }

    /**
     * The value of a hex digit.
     *
     * @throws DATA_CONVERSION if c is no hex digit
     */
    public static int hexOf(char c) {
        // Character.digit takes upper and lower case digits and also non-ASCII Unicode digits.
        int value = Character.digit(c, 16);
        if (value < 0)
            throw new DATA_CONVERSION("Bad hex digit: " + c, 1229124487, CompletionStatus.COMPLETED_NO);
        return value;
    }

    /**
     * Called when an object is disconnected from the ORB, to drop a stub the
     * ORB cached for it as a Tie. This ORB caches none: the stubs of RMI-IIOP
     * ties belong to the javax.rmi.CORBA delegates, so there is nothing to drop.
     */
    public static void purgeStubForTie(org.omg.CORBA.Object o) {
    }

    /**
     * Finds the value factory of a value type by the IDL to Java mapping:
     * an instance of the class <code>&lt;value class&gt;DefaultFactory</code>.
     *
     * @param clazz the value class, or null to derive its name from repId
     * @throws MARSHAL (minor 1) if there is no such factory
     */
    public static ValueFactory getFactory(Class clazz, String codebase, ClassLoader loader, String repId) {
        // A null clazz with repId "IDL:M/V:1.0" gives "M.VDefaultFactory".
        String className = (clazz != null ? clazz.getName() : classNameOf(repId)) + "DefaultFactory";
        try {
            // The factory needs a no-argument constructor. Any failure, including a class that is
            // no ValueFactory, becomes the MARSHAL below.
            return (ValueFactory) Util.loadClass(className, codebase, loader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MARSHAL("Unable to locate value factory " + className + " for " + repId + ": " + e,
                              1330446337, CompletionStatus.COMPLETED_MAYBE);
        }
    }
}
