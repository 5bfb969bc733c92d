/*
 * Holds the fixed facts of one GIOP connection: the partner ORB's version and extended version,
 * the negotiated char and wchar code sets, and the local host and port. The public constructor
 * derives them from the target profile, the ORB's code set info and the connection context. The
 * private constructor backs the shared unconnected instance with fixed defaults.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.util.PartnerVersionUtil;

public class ConnectionInfoImpl
        implements GIOPConnectionInfo {
    /**
     * A shared fallback with partner version 0, the ISO 8859-1 char code set, a wchar code set of
     * 0, the loopback host and port -1.
     */
    public static final GIOPConnectionInfo unconnected = new ConnectionInfoImpl();

    private final int charCodeSet;
    private final int wcharCodeSet;
    private final String localHost;
    private final int localPort;

    private final short partnerMajor;
    private final short partnerMinor;
    private final short partnerExtended;

    public ConnectionInfoImpl(Profile profile, ORB orb, GIOPConnectionContext context) {
        // The partner version arrives packed in one int and is split into major and minor parts.
        int partnerVersion = profile.getPartnerVersion();

        this.partnerMajor = PartnerVersionUtil.unpackMajor(partnerVersion);
        this.partnerMinor = PartnerVersionUtil.unpackMinor(partnerVersion);
        this.partnerExtended = profile.getPartnerExtended();

        CodeSetComponentInfo codeSetComponentInfo = profile.getCodeSetComponentInfo();
        // Negotiates between the ORB's own code set info and the one advertised by the profile.
        // The result is cast to CodeSetContext to read the char and wchar choices.
        final com.ibm.rmi.CodeSetComponentInfo.CodeSetContext codesets = (com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo()
                .negotiate(codeSetComponentInfo);

        charCodeSet = codesets.char_data;
        wcharCodeSet = codesets.wchar_data;

        localHost = context.getLocalHost();
        localPort = context.getLocalPort();
    }

    private ConnectionInfoImpl() {
        partnerMajor = partnerMinor = partnerExtended = 0;
        // ISO 8859-1
        charCodeSet = CDROutputStream.ISO_8859_1;
        wcharCodeSet = 0;

        localHost = "127.0.0.1";
        localPort = -1;
    }

    @Override
    public int getCharCodeSet() {
        return charCodeSet;
    }

    @Override
    public int getWCharCodeSet() {
        return wcharCodeSet;
    }

    @Override
    public String getLocalHost() {
        return localHost;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public short getPartnerMajor() {
        return partnerMajor;
    }

    @Override
    public short getPartnerMinor() {
        return partnerMinor;
    }

    @Override
    public short getPartnerExtended() {
        return partnerExtended;
    }
}
