/*
 * Builds loggers for the ORB that write each logged event as one line of text with a timestamp,
 * thread name, hex level, source and method. Both factory methods return the same Logger class,
 * and the isTrace flag only decides whether setLogging changes the shared ORBRas.isTrcLogging
 * switch. Every entry, exit, trace and exception call goes through write, which filters by level
 * and prints while holding the logger's lock. Output goes to System.err until setLoggingOutput
 * supplies a file.
 */
package com.ibm.rmi.ras;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.iiop.OrbMsgLogger;
import com.ibm.CORBA.iiop.OrbTrcLogger;
import com.ibm.CORBA.ras.ORBRas;

/**
 * The RAS manager used when com.ibm.CORBA.RasManager names none. Its trace logger writes lines of
 * text to the file named by com.ibm.CORBA.Debug.Output, else to System.err: levels of the 0x2000
 * family (warnings, failures, FFDC) always, the others only while tracing is on.
 */
public class DefaultORBRasManager implements ORBRasManager {

    public DefaultORBRasManager() {
    }

    public OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        return new Logger(false);
    }

    public OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new Logger(true);
    }

    private static class Logger implements OrbTrcLogger {
        private final boolean isTrace;
        private PrintStream out = System.err;

        Logger(boolean isTrace) {
            this.isTrace = isTrace;
        }

        public void setLogging(boolean on) {
            // Only the trace logger has a switch that callers read.
            if (isTrace)
                ORBRas.isTrcLogging = on;
        }

        /**
         * Opens the file for appending, with auto-flush on. If opening fails, the current stream
         * stays in use and the error goes to System.err.
         */
        public synchronized void setLoggingOutput(String path) {
            try {
                out = new PrintStream(new FileOutputStream(path, true), true);
            } catch (IOException e) {
                System.err.println("Could not open trace output " + path + ": " + e);
            }
        }

        public void entry(long level, Object obj, String methodName) {
            write(level, obj, methodName, "Entry");
        }

        public void entry(long level, Object obj, String methodName, Object arg) {
            write(level, obj, methodName, "Entry " + arg);
        }

        public void entry(long level, Object obj, String methodName, Object arg1, Object arg2) {
            write(level, obj, methodName, "Entry " + arg1 + " " + arg2);
        }

        public void exit(long level, Object obj, String methodName) {
            write(level, obj, methodName, "Exit");
        }

        public void exit(long level, Object obj, String methodName, Object result) {
            write(level, obj, methodName, "Exit " + result);
        }

        public void trace(long level, Object obj, String methodName, Object text) {
            write(level, obj, methodName, String.valueOf(text));
        }

        public void trace(long level, Object obj, String methodName, Object text, Object arg) {
            write(level, obj, methodName, text + " " + arg);
        }

        public void trace(long level, Object obj, String methodName, Object text, Object arg1, Object arg2) {
            write(level, obj, methodName, text + " " + arg1 + " " + arg2);
        }

        /**
         * Holding the lock across both the header line and the stack trace keeps other threads'
         * lines from landing between them. The stack trace is printed only when write accepted the
         * level.
         */
        public void exception(long level, Object obj, String methodName, Throwable t) {
            synchronized (this) {
                if (write(level, obj, methodName, "Exception " + t))
                    t.printStackTrace(out);
            }
        }

        private synchronized boolean write(long level, Object obj, String methodName, String text) {
            // For example, level 0x2004 has bit 0x2000 set, so it is written even with tracing
            // off. Level 0x0004 is dropped and returns false.
            if ((level & 0x2000L) == 0 && !ORBRas.isTrcLogging)
                return false;
            // A String source is printed as given; any other object is shown as its class name and
            // hex identity hash, so its own toString and hashCode are not used.
            String source = (obj instanceof String) ? (String) obj
                : (obj == null ? "null" : obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj)));
            // The level is printed in hex without a prefix, so 0x2004 appears as 2004.
            out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "] "
                        + Thread.currentThread().getName() + " " + Long.toHexString(level) + " "
                        + source + "." + methodName + " " + text);
            return true;
        }
    }
}
