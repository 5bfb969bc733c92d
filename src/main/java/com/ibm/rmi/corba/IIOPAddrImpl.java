package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.INSUtil;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IIOP address, [iiop://][major.minor@]host[:port], as given in ORBListenEndpoints and in
 * corbaloc URLs (there after the "iiop:" or ":" protocol). The version defaults to 1.0 and the
 * port to 2809.
 */
public class IIOPAddrImpl
{
    private final String host;
    private int port = INSUtil.defaultPort;
    private boolean defaultPort = true;
    private byte minor = 0;

    public IIOPAddrImpl(String endpoint)
    {
        String addr = endpoint.trim();
        // The scheme prefix is optional and matched case-insensitively.
        if (addr.regionMatches(true, 0, "iiop://", 0, 7))
            addr = addr.substring(7);
        try {
            int at = addr.indexOf('@');
            if (at >= 0) {
                // For "1.2@host" the minor is 2; the major before the dot is neither kept nor
                // checked.
                minor = Byte.parseByte(addr.substring(addr.indexOf('.') + 1, at));
                addr = addr.substring(at + 1);
            }
            // a colon inside a bracketed IPv6 address is no port separator
            int colon = addr.lastIndexOf(':');
            // Without brackets indexOf(']') is -1, so any colon counts. "[::1]:9000": last colon
            // at 5, ']' at 4, port 9000; "[::1]": last colon at 2, default port.
            if (colon > addr.indexOf(']')) {
                port = Integer.parseInt(addr.substring(colon + 1));
                defaultPort = false;
                addr = addr.substring(0, colon);
            }
        } catch (RuntimeException e) {
            // Number and substring failures become BAD_PARAM, with the original exception as its
            // cause.
            BAD_PARAM bad = new BAD_PARAM("Bad IIOP address: " + endpoint, 1330446346, CompletionStatus.COMPLETED_NO);
            bad.initCause(e);
            throw bad;
        }
        // An IPv6 host keeps its brackets.
        host = addr;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean usingDefaultPort()
    {
        return defaultPort;
    }

    /**
     * The IIOP minor version.
     */
    public byte getMinor()
    {
        return minor;
    }
}
