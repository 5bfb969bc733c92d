package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;
import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.Trc;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * A corbaloc URL: "corbaloc:rir:[/id]" (an initial reference, NameService by default) or
 * "corbaloc:" addr [, addr]... ["/" key] with addresses "iiop:" or ":" followed by an IIOP
 * address; the key is RFC 2396 escaped. The object is looked for at each address in turn.
 */
public class Corbaloc implements ObjectURL
{
    private static final String CLASS = Corbaloc.class.getName();

    private final String url;
    private final boolean rir;
    private final IIOPAddrImpl[] addresses;
    protected String keyString;

    public Corbaloc(String url)
    {
        this.url = url;
        // what follows the scheme ("corbaloc:" or, for a subclass, "corbaname:")
        String rest = url.substring(url.indexOf(':') + 1);
        int slash = rest.indexOf('/');
        // With no slash the key is empty; the rir default is applied below.
        keyString = INSUtil.decode2936(slash < 0 ? "" : rest.substring(slash + 1));
        // A limit of -1 keeps empty entries, so "corbaloc:iiop:h,," has three addresses and the
        // empty ones raise BAD_PARAM.
        String[] list = (slash < 0 ? rest : rest.substring(0, slash)).split(",", -1);
        // rir counts only as the sole entry, in any case; "rir:" next to another address fails as
        // unsupported.
        rir = list.length == 1 && list[0].equalsIgnoreCase("rir:");
        addresses = new IIOPAddrImpl[rir ? 0 : list.length];
        for (int i = 0; i < addresses.length; i++) {
            // A bare ":" stands for iiop, and the "iiop:" match ignores case.
            if (list[i].startsWith(":"))
                addresses[i] = new IIOPAddrImpl(list[i].substring(1));
            else if (list[i].regionMatches(true, 0, "iiop:", 0, 5))
                addresses[i] = new IIOPAddrImpl(list[i].substring(5));
            else
                throw new BAD_PARAM("Unsupported corbaloc address '" + list[i] + "' in " + url,
                                    1330446346, CompletionStatus.COMPLETED_NO);
        }
        // Only rir gets the NameService default here; an address list with no key keeps an empty
        // key.
        if (rir && keyString.length() == 0)
            keyString = "NameService";
    }

    public boolean isIOR()
    {
        return false;
    }

    public boolean isRir()
    {
        return rir;
    }

    public String getKeyString()
    {
        return keyString;
    }

    /**
     * Every address but the last is asked whether the object exists there; the last one is taken
     * as it is.
     */
    public org.omg.CORBA.Object resolve(ORB orb)
    {
        if (rir) {
            try {
                return orb.resolve_initial_references(keyString);
            } catch (InvalidName e) {
                BAD_PARAM bad = new BAD_PARAM(url + ": " + e, 1330446346, CompletionStatus.COMPLETED_NO);
                bad.initCause(e);
                throw bad;
            }
        }
        // ISO-8859-1 maps each char 0 to 255 to one byte, so decoded escaped octets come back as
        // the same bytes.
        byte[] key = keyString.getBytes(StandardCharsets.ISO_8859_1);
        // Exits only by return. Without rir there is at least one address, because split always
        // yields an entry. A failed existence check is logged and the next address is tried.
        for (int i = 0; ; i++) {
            com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb, "", addresses[i].getHost(),
                                                      addresses[i].getPort(), orb.createObjectKey(key));
            ior.getProfile().setMinor(addresses[i].getMinor());
            org.omg.CORBA.Object obj = orb.IORToObject(ior);
            try {
                if (i == addresses.length - 1 || !obj._non_existent())
                    return obj;
            } catch (SystemException e) {
                Trc.info(e, CLASS, "resolve:101");
            }
        }
    }

    public String toString()
    {
        return url;
    }
}
