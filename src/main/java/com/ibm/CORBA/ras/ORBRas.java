package com.ibm.CORBA.ras;

import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.rmi.ras.DefaultORBRasManager;

/**
 * The loggers in use by the whole ORB. Many callers write to the trace logger without a guard,
 * so default loggers are installed before any ORB exists; an ORB replaces them through Trc when
 * it parses its RAS properties.
 */
public class ORBRas {

    /**
     * Declared first: Java runs the static initializers in textual order, and the two loggers
     * below are made from it.
     */
    private static final DefaultORBRasManager defaultManager = new DefaultORBRasManager();

    public static OrbTrcLogger orbTrcLogger = defaultManager.createOrbTrcLogger(null, null, "ORB", "ORBRas");

    public static OrbMsgLogger orbMsgLogger = defaultManager.createOrbMsgLogger(null, null, "ORB", "ORBRas");

    /** Set by the trace logger's setLogging. */
    public static boolean isTrcLogging = false;

    public static boolean isRunningInApplet = false;

    /**
     * Holds static state only, so no instance is made.
     */
    private ORBRas() {
    }
}
