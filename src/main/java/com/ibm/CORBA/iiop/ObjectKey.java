package com.ibm.CORBA.iiop;

import com.ibm.rmi.util.Utility;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The object key of an IIOP profile. Keys made by this ORB's server subcontracts ("MBI" keys)
 * start with a four byte magic whose last three bytes are "MBI", followed by the subcontract id
 * and the server id (both big-endian) and then the user key. The bootstrap ("SINO") key is the
 * fixed key "INIT" that the bootstrap server answers "get" and "list" on. Any other key (an INS
 * key such as "NameService", or a foreign key) is kept as it is.
 */
public class ObjectKey implements Serializable
{
    /**
     * Fixed so that serialized keys keep their form.
     */
    private static final long serialVersionUID = 0L;

    private static final byte[] SINO_KEY = { 'I', 'N', 'I', 'T' };
    /**
     * Four bytes of magic, then the four-byte subcontract id and the four-byte server id.
     */
    private static final int MBI_HEADER_LENGTH = 12;

    private final byte[] key;

    public ObjectKey(byte[] key)
    {
        // The array is kept, not copied, and getBytes returns it as well. A change to it shows in
        // equals and hashCode.
        this.key = key;
    }

    /**
     * Builds an MBI key for the given server subcontract id and server id.
     */
    public ObjectKey(int scid, int serverId, byte[] userKey)
    {
        // A null userKey throws here. A two-byte user key gives a 14-byte key.
        key = new byte[MBI_HEADER_LENGTH + userKey.length];
        key[0] = 'J';
        key[1] = 'M';
        key[2] = 'B';
        key[3] = 'I';
        // Big-endian: scid 1 is stored as 00 00 00 01.
        putInt(4, scid);
        putInt(8, serverId);
        System.arraycopy(userKey, 0, key, MBI_HEADER_LENGTH, userKey.length);
    }

    /**
     * The key the bootstrap server answers on.
     */
    public static ObjectKey getSINOKey()
    {
        // Cloned so that a change through getBytes cannot alter SINO_KEY.
        return new ObjectKey(SINO_KEY.clone());
    }

    /**
     * True for ids (initial reference names, INS keys) that would read as an MBI key.
     */
    public static boolean isMBI(String id)
    {
        // Only characters 1 to 3 are compared, as isMBI(), which ignores byte 0, does. A string
        // shorter than four characters gives false.
        return id.startsWith("MBI", 1);
    }

    public byte[] getBytes()
    {
        return key;
    }

    public int length()
    {
        return key.length;
    }

    public boolean isSINO()
    {
        // Only an exact four-byte match; a longer key starting the same is not SINO.
        return Arrays.equals(key, SINO_KEY);
    }

    public boolean isMBI()
    {
        // Byte 0 is not compared, and a key shorter than the 12-byte header is never MBI.
        return key.length >= MBI_HEADER_LENGTH && key[1] == 'M' && key[2] == 'B' && key[3] == 'I';
    }

    /**
     * The server subcontract id of an MBI key.
     */
    public int getSCID()
    {
        // isMBI is not checked, and a key shorter than 8 bytes throws
        // ArrayIndexOutOfBoundsException.
        return getInt(4);
    }

    /**
     * The id of the server that made this key, or -1 when it is no MBI key.
     */
    public int getServerId()
    {
        return isMBI() ? getInt(8) : -1;
    }

    /**
     * The user part of an MBI key; the whole key for any other key.
     */
    public byte[] getUserKey()
    {
        // An MBI key gives a copy; any other key gives the internal array itself.
        return isMBI() ? Arrays.copyOfRange(key, MBI_HEADER_LENGTH, key.length) : key;
    }

    /**
     * The part of an MBI key that names the server side that made it (magic, subcontract id and
     * server id); empty for any other key.
     */
    public byte[] getAdapterId()
    {
        // A new empty array on each call for a non-MBI key.
        return isMBI() ? Arrays.copyOf(key, MBI_HEADER_LENGTH) : new byte[0];
    }

    private int getInt(int at)
    {
        // The & 0xFF masks stop sign extension. Without them, byte 0xFF would become -1 and set
        // every higher bit.
        return ((key[at] & 0xFF) << 24) | ((key[at + 1] & 0xFF) << 16) | ((key[at + 2] & 0xFF) << 8) | (key[at + 3] & 0xFF);
    }

    private void putInt(int at, int value)
    {
        key[at] = (byte) (value >>> 24);
        key[at + 1] = (byte) (value >>> 16);
        key[at + 2] = (byte) (value >>> 8);
        key[at + 3] = (byte) value;
    }

    public boolean equals(Object other)
    {
        // Keys are equal by content, so a copied key finds the same map entry.
        return other instanceof ObjectKey && Arrays.equals(key, ((ObjectKey) other).key);
    }

    public int hashCode()
    {
        return Arrays.hashCode(key);
    }

    public String toString()
    {
        // Hex of the whole key, header included.
        return Utility.bytesToHexString(key);
    }
}
