package com.ibm.rmi.util.ranges;

import com.ibm.rmi.util.PartnerVersionUtil;

/**
 * Sets of partner ORB version ranges, as used by interoperability issues.
 * <p>
 * A range set is an ascending array of packed versions (see
 * {@link PartnerVersionUtil#pack}) at which membership toggles: the first
 * boundary opens a range, the next closes it (exclusive), and so on. A set
 * with an odd number of boundaries runs on to every later version.
 */
public final class Ranges {

    /**
     * The set that contains no version.
     */
    public static final RangeSetHolder EMPTY = new RangeSetHolder(new int[0]);

    private Ranges() {
    }

    /**
     * Starts building a range set, e.g.
     * <code>buildRangeSet().from(5376, 0).onwards()</code>.
     */
    public static FreeRange buildRangeSet() {
        return new FreeRange();
    }

    /**
     * Tells whether the given partner version lies in the range set.
     */
    public static boolean contains(int[] ranges, int major, int minor) {
        // Parts are narrowed to short before packing, as when the boundaries were built.
        int version = PartnerVersionUtil.pack((short) major, (short) minor);
        int n = 0;
        // This relies on ascending boundaries to stop at the first one above the version. With
        // boundaries {10, 20}, a version of 15 gives n = 1, which is inside. A version of 20 gives
        // n = 2, which is outside, because upper bounds are exclusive.
        while (n < ranges.length && ranges[n] <= version)
            ++n;
        // inside when an odd number of boundaries lie at or below the version
        return (n & 1) != 0;
    }

    /**
     * Formats a range set, e.g. "{[5376.0, 5632.0), [6144.0 onwards)}".
     */
    public static String stringify(int[] ranges) {
        // An empty set prints as "{}".
        StringBuffer sb = new StringBuffer("{");
        // This steps over boundaries in pairs; a last boundary without a partner prints as an open
        // range.
        for (int i = 0; i < ranges.length; i += 2) {
            if (i > 0)
                sb.append(", ");
            sb.append('[').append(versionString(ranges[i]));
            if (i + 1 < ranges.length)
                sb.append(", ").append(versionString(ranges[i + 1])).append(')');
            else
                sb.append(" onwards)");
        }
        return sb.append('}').toString();
    }

    private static String versionString(int packed) {
        return PartnerVersionUtil.unpackMajor(packed) + "." + PartnerVersionUtil.unpackMinor(packed);
    }
}
