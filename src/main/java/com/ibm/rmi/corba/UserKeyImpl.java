/*
 * Wraps a byte array as a user key that is compared and hashed by content, and serializes it as a
 * length followed by the bytes. Deserialization goes through the no-arg constructor, whose final
 * field stays null. readExternal therefore builds a second instance in newUserKey, and readResolve
 * returns that one in place of the stream's copy.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.rmi.util.Utility;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.Arrays;

public class UserKeyImpl
implements UserKey, Externalizable
{
    /**
     * Held without copying, so later changes to the caller's array change this key.
     */
    final byte[] userKey;

    // key built by readExternal, returned in place of this instance by readResolve
    private transient UserKeyImpl newUserKey;

    public UserKeyImpl()
    {
        userKey = null;
    }

    public UserKeyImpl(byte[] ukey)
    {
       userKey = ukey;
    }

    public byte[] getBytes()
    {
        return userKey;
    }

    public int length() { return userKey.length;}

    public String toString() {
        return "0x" + Utility.bytesToHexString(userKey);
    }

    /**
     * Any UserKey with the same bytes is equal, whatever its class, which keeps equality
     * consistent with hashCode's use of the same bytes.
     */
    public boolean equals(UserKey okey)
    {
        return Arrays.equals(this.getBytes(), okey.getBytes());
    }

    public boolean equals(Object obj)
    {
        return obj instanceof UserKey && equals((UserKey)obj);
    }

    public int hashCode()
    {
        return Arrays.hashCode(userKey);
    }

    private Object readResolve() throws ObjectStreamException {

        // Null unless readExternal ran on this instance.
        return newUserKey;
    }


    public void writeExternal(ObjectOutput strm) throws IOException {

        strm.writeInt(userKey.length);
        strm.write(userKey);
    }

    public void readExternal(ObjectInput strm) throws IOException,
        ClassNotFoundException {

        int len = strm.readInt();
        if (len < 0)
            throw new InvalidObjectException("Invalid user key length: " + len);
        // Starting at no more than 8192 bytes means a large declared length costs memory only as
        // bytes arrive; a stream that ends early throws EOFException.
        byte[] uk = readBytes(strm, len);
        newUserKey = new UserKeyImpl(uk);
    }    

    // Reads len bytes, growing the buffer only as data actually arrives.
    private static byte[] readBytes(ObjectInput strm, int len) throws IOException {
        byte[] buf = new byte[Math.min(len, 8192)];
        int filled = 0;
        while (filled < len) {
            if (filled == buf.length) {
                // Doubles but caps at len. For len 20000 the buffer goes 8192, 16384, then 20000,
                // so the returned array is exactly len long.
                byte[] grown = new byte[(int)Math.min((long)len, (long)buf.length * 2)];
                System.arraycopy(buf, 0, grown, 0, filled);
                buf = grown;
            }
            // read may return fewer bytes than asked for, so the loop keeps filling until len
            // bytes are in.
            int n = strm.read(buf, filled, buf.length - filled);
            if (n < 0)
                throw new EOFException();
            filled += n;
        }
        return buf;
    }
}
