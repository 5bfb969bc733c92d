package com.ibm.CORBA.iiop;

/**
 * A logger for the ORB's messages.
 */
public interface OrbMsgLogger {

    void setLogging(boolean on);

    /** Names the file the log is written to. */
    void setLoggingOutput(String path);
}
