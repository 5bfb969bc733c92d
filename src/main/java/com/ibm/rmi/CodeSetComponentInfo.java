package com.ibm.rmi;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;

import java.io.Serializable;

import org.omg.CORBA.CODESET_INCOMPATIBLE;
import org.omg.CORBA.CompletionStatus;

/**
 * CONV_FRAME::CodeSetComponentInfo (tagged component 1): for char and for wchar data, a native
 * code set and the conversion code sets an ORB accepts. negotiate picks the transmission code
 * sets as a client by the CORBA rules (native, then the other side's native, then a common
 * conversion set, then the UTF-8 / UTF-16 fallbacks).
 */
public class CodeSetComponentInfo implements com.ibm.CORBA.iiop.CodeSetComponentInfo, Serializable
{
    /**
     * Kept fixed, so the serialized form of this class does not change.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Code set ids as they are sent on the wire; this class only compares them for equality.
     */
    static final int ISO_8859_1 = 0x00010001;
    static final int UTF_8 = 0x05010001;
    static final int UTF_16 = 0x00010109;

    /**
     * Defaults: ISO 8859-1 native with UTF-8 conversion for char, UTF-16 native with no conversion
     * for wchar. read replaces all four.
     */
    private int charNative = ISO_8859_1;
    private int[] charConversion = { UTF_8 };
    private int wcharNative = UTF_16;
    private int[] wcharConversion = new int[0];

    /**
     * The transmission code sets chosen for a connection (CONV_FRAME::CodeSetContext, the data of
     * service context 1). 0 means none was chosen.
     */
    public static class CodeSetContext implements Serializable
    {
        private static final long serialVersionUID = 0L;

        /**
         * 0 in wchar_data means no wchar code set was chosen. negotiate gives that for a server
         * without a component, and validate accepts it.
         */
        public int char_data;
        public int wchar_data;

        public CodeSetContext()
        {
        }

        CodeSetContext(int char_data, int wchar_data)
        {
            this.char_data = char_data;
            this.wchar_data = wchar_data;
        }

        public void read(CDRInputStream in)
        {
            char_data = in.read_ulong();
            wchar_data = in.read_ulong();
        }
    }

    public CodeSetComponentInfo()
    {
    }

    /**
     * This ORB's component: the given natives, each convertible to the fallback code set and,
     * for char, to ISO 8859-1.
     */
    public CodeSetComponentInfo(int charNative, int wcharNative)
    {
        this.charNative = charNative;
        // The native is never listed as its own conversion. A UTF-8 native converts to ISO 8859-1,
        // and any other char native converts to UTF-8.
        charConversion = charNative == UTF_8 ? new int[] { ISO_8859_1 } : new int[] { UTF_8 };
        this.wcharNative = wcharNative;
        // A UTF-16 native needs no conversion set. Any other wchar native lists UTF-16, so the
        // fallback is always offered.
        wcharConversion = wcharNative == UTF_16 ? new int[0] : new int[] { UTF_16 };
    }

    public void read(CDRInputStream in)
    {
        charNative = in.read_ulong();
        charConversion = readSets(in);
        wcharNative = in.read_ulong();
        wcharConversion = readSets(in);
    }

    private static int[] readSets(CDRInputStream in)
    {
        // A sequence<unsigned long>: the count, then that many values. A count of 0 gives an empty
        // array.
        int[] sets = new int[in.read_ulong()];
        in.read_ulong_array(sets, 0, sets.length);
        return sets;
    }

    public void write(CDROutputStream out)
    {
        // Same field order as read: char native, count, sets, then the same three for wchar.
        out.write_ulong(charNative);
        out.write_ulong(charConversion.length);
        out.write_ulong_array(charConversion, 0, charConversion.length);
        out.write_ulong(wcharNative);
        out.write_ulong(wcharConversion.length);
        out.write_ulong_array(wcharConversion, 0, wcharConversion.length);
    }

    /**
     * This is the client's component; server is the one published in the target's profile. A
     * server that published none gets ISO 8859-1 for char and no wchar code set.
     */
    public Object negotiate(com.ibm.CORBA.iiop.CodeSetComponentInfo server)
    {
        if (server == null)
            return new CodeSetContext(ISO_8859_1, 0);
        // The server's component must be this class; another implementation throws
        // ClassCastException.
        CodeSetComponentInfo other = (CodeSetComponentInfo) server;
        return new CodeSetContext(
            negotiate(charNative, charConversion, other.charNative, other.charConversion, UTF_8),
            negotiate(wcharNative, wcharConversion, other.wcharNative, other.wcharConversion, UTF_16));
    }

    private static int negotiate(int clientNative, int[] clientConv, int serverNative, int[] serverConv, int fallback)
    {
        // The steps run in order of preference. Example: client ISO 8859-1 with {UTF-8} and server
        // UTF-8 native fail this step, and the next step picks UTF-8.
        if (clientNative == serverNative || contains(serverConv, clientNative))
            return clientNative;
        if (contains(clientConv, serverNative))
            return serverNative;
        // The client's conversion sets are tried in its own order; the first one the server lists
        // wins.
        for (int i = 0; i < clientConv.length; i++)
            if (contains(serverConv, clientConv[i]))
                return clientConv[i];
        // The fallback is used only when each side has it, either as native or as conversion.
        if ((clientNative == fallback || contains(clientConv, fallback))
            && (serverNative == fallback || contains(serverConv, fallback)))
            return fallback;
        // COMPLETED_NO: the failure marks the request as not started.
        throw new CODESET_INCOMPATIBLE("No common code set: 0x" + Integer.toHexString(clientNative)
                                       + " / 0x" + Integer.toHexString(serverNative),
                                       1330446337, CompletionStatus.COMPLETED_NO);
    }

    /**
     * Whether a client's choice (a received code set context) is one this server supports.
     */
    public boolean validate(CodeSetContext csc)
    {
        // Example: with this ORB's defaults, (UTF-8, 0) passes, because UTF-8 is a char conversion
        // set and a zero wchar_data needs no check. A zero char_data has no such exemption.
        return isSupported(csc.char_data, charNative, charConversion, UTF_8)
            && (csc.wchar_data == 0 || isSupported(csc.wchar_data, wcharNative, wcharConversion, UTF_16));
    }

    private static boolean isSupported(int set, int nativeSet, int[] conversion, int fallback)
    {
        // The fallback counts as supported even when it is not listed, because negotiate may pick
        // it.
        return set == nativeSet || set == fallback || contains(conversion, set);
    }

    private static boolean contains(int[] sets, int set)
    {
        for (int i = 0; i < sets.length; i++)
            if (sets[i] == set)
                return true;
        return false;
    }
}
