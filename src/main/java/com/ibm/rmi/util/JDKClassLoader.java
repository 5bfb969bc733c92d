package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.io.ObjectInputStream;
import java.lang.reflect.Method;

/**
 * Access to the JDK's class loading internals.
 */
public class JDKClassLoader {

    private static final String thisClassName = "com.ibm.rmi.util.JDKClassLoader";

    /**
     * Returns the static no-argument JDK method that answers the latest
     * user-defined class loader on the call stack (the one serialization
     * resolves classes with), made accessible, or null where the JDK does not
     * grant access to it. Call with privileges.
     */
    public static Method getMethodLatestUserDefinedLoader() {
        try {
            // The method is private in ObjectInputStream, so getDeclaredMethod is needed to find
            // it. A JDK that refuses setAccessible throws a RuntimeException, which is caught
            // below.
            Method m = ObjectInputStream.class.getDeclaredMethod("latestUserDefinedLoader");
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            // No access on a JDK whose java.base is not open to the ORB.
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exception(4104L, thisClassName,
                                              "getMethodLatestUserDefinedLoader:28", e);
            // Callers must handle null.
            return null;
        }
    }
}
