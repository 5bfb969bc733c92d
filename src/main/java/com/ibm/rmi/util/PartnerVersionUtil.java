package com.ibm.rmi.util;

/**
 * The partner ORB version rules.
 * <p>
 * A partner version is a major and a minor short, sent packed into one int
 * (major in the high half) in the partner version service context and tagged
 * component. The hex digits of a major name the Java level of that ORB: 0x1400
 * is a 1.4 ORB, 0x1500 (5376) a 5.0 ORB such as this one. A major of 0 is a
 * partner that sent no version, i.e. another vendor's ORB, which is taken to
 * follow the specification; -1 is a partner not known yet. Neither counts as
 * an old ORB for the rules below.
 */
public class PartnerVersionUtil {

    private static final short ORB_MAJOR = 0x1500;
    private static final short ORB_MINOR = 0;

    /** A partner that sends a zero version. */
    private static final short ORB11 = 0x1100;
    private static final short ORB13 = 0x1300;
    private static final short ORB14 = 0x1400;

    public static int pack(short major, short minor) {
        // The minor is masked so a negative minor does not fill the high half with ones. For
        // example, pack(0x1500, -1) is 0x1500FFFF.
        return (major << 16) | (minor & 0xFFFF);
    }

    public static short unpackMajor(int version) {
        // Unpacking 0x1500FFFF gives a major of 0x1500 and a minor of -1. Majors above 0x7FFF come
        // back negative.
        return (short) (version >>> 16);
    }

    public static short unpackMinor(int version) {
        return (short) version;
    }

    /** This ORB's major version. */
    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    /** This ORB's minor version. */
    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    /** The major version that stands for a partner sending a zero version. */
    public static short getORB11() {
        return ORB11;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        // The minor is ignored. Unlike the rules below, a major of 0 or -1 gives false here.
        return major >= ORB14;
    }

    /**
     * Whether a partner takes wchar data (in the CodeBase servant's
     * descriptions); ORBs before 1.3 do not.
     */
    public static boolean useWChar(short major, short minor) {
        return !isOlderThan(major, ORB13);
    }

    /**
     * Whether a partner may still be using the repository ids of ORBs before
     * 1.3, so that a failed marshal is worth one more try.
     */
    public static boolean useOldRepID(short major, short minor) {
        return isOlderThan(major, ORB13);
    }

    private static boolean isOlderThan(short major, short limit) {
        // Only majors of 1 or more can be old. 0x1100 is older than 0x1300, while 0 and -1 are
        // not.
        return major > 0 && major < limit;
    }
}
