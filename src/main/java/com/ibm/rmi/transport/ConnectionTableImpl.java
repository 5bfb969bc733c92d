package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.LimitedMultiMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Includes a map of connection keys to connections, extended to limit
 * the number of connections retained for a given connection key.
 */

public class ConnectionTableImpl
    implements
        ConnectionTable
{
    /**
     * Low-water mark, taken from the ORB when the connection table
     * is created.
     */
    private final int lowWaterMark;
    
    /**
     * High-water mark, taken from the ORB when the connection table
     * is created.  When the number of connections in the connection
     * table exceeds this mark, the opportunity presents itself to
     * clean up <em>stale</em> connections, i.e. those connections
     * that have not been used in a while.
     */
    private final int highWaterMark;
    
    /**
     * Contains all the connections.
     */
    private final LimitedMultiMap multimap;

    /**
     * The ORB that owns the connection table.
     */
    private ORB orb;

    /**
     * A cluster of stale connections are cleaned up at once.  The
     * cluster has this many members.
     */
    private static final int NCLEAN = 5;


    /**
     * Constructs an empty connection table.
     * @param orb the ORB from which to acquire the configuration
       parameters
     * @param transport is not used by this implementation.
     */
    public ConnectionTableImpl (
        ORB orb,
        Transport transport)
    {
        // The marks and the multiplicity are read once, so later ORB changes have no effect on
        // this table.
        this.orb = orb;
        highWaterMark =
            orb.getHighWaterMark();
        lowWaterMark =
            orb.getLowWaterMark();
        final int connectionMultiplicity =
            orb.getConnectionMultiplicity();
        multimap =
            new LimitedMultiMap(
                connectionMultiplicity);
    }


    /**
     * Part of the ORB shut-down procedure: Waits until every
     * connection in the connection table is free and then closes them
     * all.
     */
    public void shutdown ()
    {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "shutdown:95");
        }

        // Synopsis: loop until connection table is empty; while
        // looping, clean up non-busy connections, deleting each
        // from the table.
        while (true) {
            // The lock is taken once per pass and released before yielding, so busy connections
            // can finish. There is no timeout: a connection that stays busy or fails cleanUp keeps
            // this loop running.
            synchronized (this) {
                // Applies pending removals first, so connections already removed are not cleaned
                // up again.
                multimap.performScheduledRemovals();
                Iterator connections = multimap.valueIterator();
                while (connections.hasNext()) {
                    ORBConnection connection = (ORBConnection)connections.next();
                    if (!connection.isBusy()) {
                        if (cleanUpConnection(connection,
                                              true))
                        {
                            connections.remove();
                        }
                    }
                }
                if (multimap.isEmpty()) {
                    // Also flushes removals that were scheduled after the pass began.
                    multimap.performScheduledRemovals();
                    break;
                }
            }
            Thread.yield();
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                      "shutdown:122");
        }
    }


    /**
     * Causes a connection to be cleaned up (closed) and reports
     * whether it was successful.
     * PRECONDITION: this table is locked
     */
    private boolean cleanUpConnection (
        ORBConnection connection,
        boolean shutDown)
    {
        // The announcement trace is skipped for shut-down cleanups.
        if (!shutDown && ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this,
                                      "cleanUpConnection:133",
                                      "about to clean up connection: "+connection);
        }
        
        try {
            connection.cleanUp();
        } 
        catch (Exception e)
        {
            // we only report exceptions when we're not shutting down,
            // unless we're tracing
            if (!shutDown || ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this,
                                          "cleanUpConnection:143",
                                          e.toString()
                                          );
            }
            // False tells callers to leave the connection in the table.
            return false;
        }
        return true;
    }

            
    /**
     * Shuts the table down if the ORB is no longer running; otherwise
     * performs scheduled removals and, if we've exceeded our low
     * water mark, discards some stale connections.
     *
     * @return indicating whether we performed some effective work
     */
    public boolean cleanUp ()
    {
        // Only ORB states 1 and 2 take the normal path. Any other state runs the blocking
        // shutdown.
        int state = this.orb.getState();
        if (state != ORB.ACTIVE &&
	    state != ORB.INITIALIZED) {
            shutdown();
            return true;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "cleanUp:167",
                                      "lowWaterMark="+lowWaterMark
                                      +", highWaterMark="+highWaterMark);
        }


        int oldSize;
        int removed;
        int cleaned;
        int newSize;
        boolean result;
        synchronized (this) {
            // Example: 12 connections with 2 scheduled removals gives removed 2 and newSize 10.
            // With a low-water mark of 8, up to NCLEAN (5) stale ones then go, so cleaned is at
            // most 5.
            oldSize = multimap.size();
            result = multimap.performScheduledRemovals();
            newSize = multimap.size();
            removed = oldSize - newSize;
            // This is compared with the low-water mark, although checkConnectionTable triggers on
            // the high one. Each call sheds at most NCLEAN connections.
            if (multimap.size() > lowWaterMark) {
                removeStaleConnections();
                result = true;
            }
            cleaned = newSize - multimap.size();
        } // end sync


        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                      "cleanUp:184",
                                      "size was "+oldSize
                                      +", removed: "+removed
                                      +", cleaned: "+cleaned);
        }
        
        return result;
    }
    



    /**
     * PRECONDITION: this table is locked
     * Collects the NCLEAN most stale connections and removes them.
     */
    private void removeStaleConnections ()
    {
        // The two arrays are parallel: staleConnectionsKeys[i] is the key of staleConnections[i].
        // Both always receive inserts at the same position.
        ORBConnection[] staleConnections =
            new ORBConnection[NCLEAN];
        ConnectionKey[] staleConnectionsKeys =
            new ConnectionKey[NCLEAN];

        // For each connection in the map that isn't busy,
        // conditionally stick it in the staleConnections array.
        Iterator connectionKeys = multimap.keyIterator();
        while (connectionKeys.hasNext()) {
            ConnectionKey key = (ConnectionKey)connectionKeys.next();
            Collection connections = multimap.get(key);
            for (Iterator i=connections.iterator(); i.hasNext(); ) {
                ORBConnection orbc = (ORBConnection)i.next();
                if (orbc.isBusy())
                    continue;
                // Note that the MOST_STALE_FIRST comparator decides
                // what the contents and order of the staleConnections
                // array will be.
                int pos =
                    Arrays.binarySearch(staleConnections,
                                        orbc,
                                        ORBConnection.MOST_STALE_FIRST);
                // A non-negative result means the comparator found an entry equal to this one in
                // the array, so this connection is not added.
                if (pos >= 0)
                    // we could possibly shed another one with this
                    // same usage time, but don't bother, they'll show
                    // up in the next search
                    continue;
                else {
                    // convert negative insertion pos to positive
                    pos = -pos - 1;
                }
                // pos equal to NCLEAN means the connection is less stale than all five held, so it
                // is dropped.
                if (pos < NCLEAN) {
                    insert(orbc, staleConnections, pos);
                    insert(key, staleConnectionsKeys, pos);
                }
            }
        }


        for (int i=0; i < NCLEAN; i += 1) {

            ORBConnection con = staleConnections[i];
            // A null slot means fewer than NCLEAN idle connections were found.
            if (con == null) break;
            ConnectionKey key = staleConnectionsKeys[i];

            // A connection whose cleanUp fails stays in the map.
            if (cleanUpConnection(staleConnections[i], true)) {
                multimap.remove(key, con);
            }
        }
    }


    /**
     * Make room for val at pos; drop last element of array a.
     */
    private final static void insert (
        Object val,
        Object[] a,
        int pos)
    {
        // Example: length 5 and pos 1 moves elements 1..3 to 2..4, losing the old element 4. pos 4
        // moves nothing.
        System.arraycopy(a, pos, a, pos+1, a.length-pos-1);
        a[pos] = val;
    }




    /**
     * Cleans up the table when the number of connections exceeds
     * the high-water mark.
     */
    public void checkConnectionTable()
    {
        // The size is read without the table lock.
        if (multimap.size() > highWaterMark) {
            cleanUp();
        }
    }


    /**
     * @see java.lang.Object#toString()
     */
    public synchronized String toString() {
        StringBuffer a = new StringBuffer();
        a.append(super.toString())
            .append(" size=").append(multimap.size());
        for (Iterator i = multimap.valueIterator(); i.hasNext(); ) {
            a.append("\n").append(i.next());
        }
        return a.toString();
    }



    /**
     * @see ConnectionTable#addConnection(ConnectionKey,
     * ORBConnection).
     */
    public void addConnection (
        ConnectionKey key,
        ORBConnection orbc)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "addConnection:286",
                                      key, orbc);
        }

        LimitedMultiMap.RemoveToken removeToken;
        synchronized (this) {
            multimap.performScheduledRemovals();
            // The token is what removeConnection(ORBConnection) later uses. It is attached to the
            // connection after the lock is released.
            removeToken = multimap.put(key, orbc);
        }
        orbc.setRemoveToken(removeToken);
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "addConnection:296",
                                     "size="+multimap.size());
        }

    }

    /**
     * @see ConnectionTable#removeConnection(ConnectionKey)
     * This removal by CONNECTION KEY is only for WAS use and the
     * pluggable transport.  We do not support multiple connections,
     * so we do not expect to remove by key unless
     * <code>multimap</code> is limited to a single connection per
     * key.
     */
    public void removeConnection (ConnectionKey key)
    {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "removeConnection(key):307",
                                    key);
        }

        // Checked before locking. Any multiplicity other than 1 throws.
        if(multimap.multiplicity!=1)
            throw new java.lang.UnsupportedOperationException(
                "The WAS pluggable transport does not support multiple connections");

        synchronized (this) {
            Collection removeStuff = multimap.get(key);
            Iterator i = removeStuff.iterator();
            // only the first connection for the key is scheduled for removal
            if (i.hasNext()) {
		// Only scheduled here. The entry leaves the map at the next performScheduledRemovals.
		multimap.scheduleRemoval(key,i.next());
	    }
	}
        
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                     "removeConnection(key):321",
                                     "size="+multimap.size());
        }
    }


    
    /**
     * @see ConnectionTable#removeConnection(ORBConnection)
     */
    public void removeConnection(ORBConnection connection){

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "removeConnection:334",
                                    connection);
        }
        
        LimitedMultiMap.RemoveToken removeToken =
            (LimitedMultiMap.RemoveToken)connection.getRemoveToken();
        // Removal is deferred until the next performScheduledRemovals.
        multimap.scheduleRemoval(removeToken);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this,
                                      "removeConnection:341",
                                     "size="+multimap.size());
        }
    }





    /**
     * @see ConnectionTable#getConnection(ConnectionKey).
     */
    public ORBConnection getConnection (ConnectionKey key) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this,
                                      "getConnection:349",
                                      key);
        }
        
        // Iterate over the set of connections for a key and perform
        // at the most the following:
        // 1. if a connection scores Long.MAX_VALUE (available and
        // suitable), return that one immediately.
        // 2. Otherwise note the connection with the best score; it is
        // only returned if the key already holds the maximum number
        // of connections.
        long scoreForBest = -1;
        ORBConnection best = null;
        ORBConnection result = null;
        int initialSize;
        long scoreForConnection=-1;
        synchronized (this) {
            // update current connections
            multimap.performScheduledRemovals();
            Collection connections = multimap.get(key);
            initialSize = connections.size();
            for (Iterator iter = connections.iterator(); iter.hasNext(); ) {
                ORBConnection c = (ORBConnection)iter.next();
                // Ties keep the earlier connection, because only a strictly higher score replaces
                // best. A score of -1 or lower never becomes best.
                scoreForConnection = c.considerForCurrentThread();
                if (scoreForConnection == Long.MAX_VALUE) {
                    result = c;
                    break;
                } else if (scoreForConnection > scoreForBest) {
                    best = c;
                    scoreForBest = scoreForConnection;
                }
            }
        }
        // A connection scoring below the maximum is reused only when the key already holds the
        // full multiplicity. Example: multiplicity 3 with 2 such connections returns null, so the
        // caller opens a new one.
        if (result == null && initialSize == multimap.multiplicity) {
            result = best;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(8192L, this, "getConnection:391",
                                      "number of connections = "+initialSize
                                      +", highest suitability score = "+scoreForBest);

            ORBRas.orbTrcLogger.exit(4100L, this,
                                      "getConnection:396",
                                      result);
        }
        return result;
    }

    
    protected void setHook (LimitedMultiMap.Hook hook) {
        multimap.setHook(hook);
    }
}
