package com.ibm.rmi.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base of maps that offer the keyed operations only: the collection views,
 * which a map made of separately locked parts cannot give consistently, are
 * not supported.
 */
public abstract class AbstractMapLite implements Map {

    /**
     * Any caller that iterates this map, for example another map's putAll copying from it, gets
     * UnsupportedOperationException.
     */
    public Set keySet() {
        throw new UnsupportedOperationException("keySet");
    }

    public Collection values() {
        throw new UnsupportedOperationException("values");
    }

    public Set entrySet() {
        throw new UnsupportedOperationException("entrySet");
    }
}
