package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Links the ORB to the JDK's RMI class loading settings.
 */
public class JDKBridge {

    /**
     * The codebase named by java.rmi.server.codebase when this class was
     * loaded, or null.
     */
    private static final String localCodebase = (String) AccessController.doPrivileged(
        new PrivilegedAction() {
            public Object run() {
                // The property is read under doPrivileged, so callers without permission for it
                // still get the codebase. Later changes to the property are not seen.
                String codebase = System.getProperty("java.rmi.server.codebase");
                // An empty value counts as no codebase.
                return (codebase == null || codebase.length() == 0) ? null : codebase;
            }
        });

    /**
     * Returns the codebase that objects of this JVM are exported with, or
     * null if there is none.
     */
    public static String getLocalCodebase() {
        return localCodebase;
    }
}
