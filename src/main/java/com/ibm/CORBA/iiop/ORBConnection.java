package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.util.LimitedMultiMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

/**
 * An ORB connection as the pluggable transport sees it: the transport gives it its streams, a
 * ReaderPool has it read its messages, and a ConnectionTable caches it.
 */
public interface ORBConnection {

    /**
     * Orders connections by the time they were last used, the least recently used first and null
     * after every connection.
     */
    Comparator MOST_STALE_FIRST = new Comparator() {
        // Two nulls compare equal, and a null sorts after any connection.
        public int compare(Object a, Object b) {
            if (a == null || b == null)
                return a == b ? 0 : (a == null ? 1 : -1);
            long ta = ((ORBConnection) a).getTimeStamp();
            long tb = ((ORBConnection) b).getTimeStamp();
            // Compares rather than subtracts, so timestamps far apart cannot overflow an int
            // result. For example, ta 5 and tb 9 give -1.
            return ta < tb ? -1 : (ta == tb ? 0 : 1);
        }
    };

    /**
     * Hands over the connected streams; the connection is usable from then on.
     */
    void setStreams(InputStream in, OutputStream out, TransportConnection tc);

    /**
     * Reads one GIOP message from the streams and processes it. Returns false once the connection
     * is closed.
     */
    boolean readMessage();

    /**
     * True while calls wait for replies or requests are in service.
     */
    boolean isBusy();

    /**
     * How well the connection suits another call: Long.MAX_VALUE when idle, lower when in use,
     * -1 when it is closing.
     */
    long considerForCurrentThread();

    /**
     * The time of the last message sent or received.
     */
    long getTimeStamp();

    /**
     * Closes the connection gracefully.
     */
    void cleanUp() throws Exception;

    /**
     * Closes the connection at once, failing the calls that wait on it.
     */
    void abortConnection();

    /**
     * The token given to setRemoveToken.
     */
    Object getRemoveToken();

    void setRemoveToken(LimitedMultiMap.RemoveToken token);
}
