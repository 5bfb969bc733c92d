package com.ibm.rmi.util.ranges;

import com.ibm.rmi.util.PartnerVersionUtil;

/**
 * The state of a range set builder in which no range is open: the next step
 * opens one with {@link #from}.
 */
public final class FreeRange {

    FreeRange() {
    }

    /**
     * Opens a range at the given partner version (inclusive).
     */
    public From from(int major, int minor) {
        // Both parts are narrowed to short before packing, so values outside the short range lose
        // their high bits.
        return new From(PartnerVersionUtil.pack((short) major, (short) minor));
    }

    /**
     * A range whose lower bound is set.
     */
    public static final class From {

        private final int start;

        From(int start) {
            this.start = start;
        }

        /**
         * Leaves the range open to every later version and ends the set.
         */
        public RangeSetHolder onwards() {
            // A single boundary is an odd count, so every version at or above start is in the set.
            return new RangeSetHolder(new int[] { start });
        }
    }
}
