package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB property names; the ORB's getProperty and setProperty go to the manager that
 * read the name.
 */
public interface PropertyManager extends Plugin
{
    /**
     * Only asked for names that this manager read.
     */
    String getProperty(String name);

    /**
     * Returns false when the property was not changed.
     */
    boolean setProperty(String name, String value);
}
