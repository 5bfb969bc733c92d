package com.ibm.rmi.util.ranges;

/**
 * Holds a finished range set (see {@link Ranges}).
 */
public final class RangeSetHolder {

    private final int[] rangeSet;

    RangeSetHolder(int[] rangeSet) {
        this.rangeSet = rangeSet;
    }

    /**
     * The ascending version boundaries of the set.
     */
    public int[] getRangeSet() {
        // This is the held array itself, not a copy, so changing it changes the set.
        return rangeSet;
    }
}
