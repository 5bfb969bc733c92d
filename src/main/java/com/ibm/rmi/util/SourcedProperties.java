package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Properties that remember where each value came from (a file, the system
 * properties, ORB.init, ...) and which of them have been read, so that the
 * ORB can trace the sources and report properties that nothing parsed.
 */
public class SourcedProperties extends Properties {

    /** Property name to the source its value came from. */
    private final Map sources = new HashMap();

    /** Names read through getProperty, or declared dynamic. */
    private final Set used = ConcurrentHashMap.newKeySet();

    /** The source recorded for values stored without one. */
    private String defaultSource;

    /** The source recorded with the latest value stored. */
    private String latestSource;

    public SourcedProperties() {
    }

    /**
     * Copies the given properties, recording the given source for each.
     */
    public SourcedProperties(Properties p, String source) {
        // Each put records defaultSource, and it is reset afterwards so later puts record none.
        // The defaults of p are not copied, since entrySet holds only p's own entries.
        defaultSource = source;
        for (Iterator i = p.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            put(e.getKey(), e.getValue());
        }
        defaultSource = null;
    }

    /**
     * Sets the source recorded for values stored from now on without one
     * (through put or setProperty(name, value)); null records none.
     */
    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    /**
     * Properties.setProperty(name, value) stores through put, so it records defaultSource too.
     */
    public synchronized Object put(Object key, Object value) {
        return put(key, value, defaultSource);
    }

    /**
     * Sets a property and records its source.
     */
    public void setProperty(String name, String value, String source) {
        put(name, value, source);
    }

    private synchronized Object put(Object key, Object value, String source) {
        // A null source is stored as well, replacing any earlier source for the name.
        sources.put(key, source);
        latestSource = source;
        return super.put(key, value);
    }

    /**
     * The source of the given property's value, or null if unknown.
     */
    public synchronized String getSource(String name) {
        return (String) sources.get(name);
    }

    /**
     * The source recorded with the latest value stored.
     */
    public synchronized String getLatestSource() {
        return latestSource;
    }

    /**
     * Reads a property and marks it as used.
     */
    public String getProperty(String name) {
        // The used set is concurrent, so marking needs no lock.
        used.add(name);
        return super.getProperty(name);
    }

    /**
     * Marks a property as one that is read later, while the ORB runs, so that
     * it does not count as unused.
     */
    public void setDynamicProperty(String name) {
        // Names that are never set can be marked too. They never appear as unused.
        used.add(name);
    }

    /**
     * The names of the properties set here that have never been read.
     */
    public synchronized Set getUnusedProperties() {
        // This is a sorted copy, so later changes do not show in it. Defaults are left out because
        // keySet holds only this table's own entries.
        Set unused = new TreeSet(keySet());
        unused.removeAll(used);
        return unused;
    }
}
