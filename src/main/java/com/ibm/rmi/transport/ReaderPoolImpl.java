package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ReaderPool;

/**
 * The default reader pool: one daemon reader thread per connection, which reads and processes
 * the connection's messages until it is closed or removed.
 */
public class ReaderPoolImpl implements ReaderPool {

    private int readerCount = 0;

    public void init(ORB orb) {
        // nothing to configure
    }

    public Object addConnection(ORBConnection connection) {
        // Names run RT=0, RT=1 and so on. Numbers are taken under the pool's lock, so readers
        // never share one.
        Reader reader = new Reader(connection, "RT=" + nextReader());
        reader.start();
        return reader;
    }

    public void removeConnection(ORBConnection connection, Object handle) {
        // The reader also ends by itself once the streams are closed.
        if (handle != null)
            ((Reader) handle).running = false;
    }

    private synchronized int nextReader() {
        return readerCount++;
    }

    private static final class Reader extends Thread {

        private final ORBConnection connection;
        volatile boolean running = true;

        Reader(ORBConnection connection, String name) {
            super(name);
            this.connection = connection;
            // A daemon reader blocked in a read does not keep the JVM alive.
            setDaemon(true);
        }

        public void run() {
            // The reader ends when readMessage returns false or running is cleared. A cleared flag
            // is seen only after the current read returns.
            while (running && connection.readMessage())
                ;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "run:55", "reader ends for " + connection);
        }
    }
}
