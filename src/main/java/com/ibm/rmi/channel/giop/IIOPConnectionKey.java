package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;

/**
 * An IIOPConnectionKey contains the values which identify a connection.
 */
public final class IIOPConnectionKey extends GIOPConnectionKey {

    // Per thread cache of recycled connection keys.
    // If the instances are not recycled, they are not added to the cache.
    private static ThreadLocal store = new ThreadLocal();

    /**
     * Returns a new IIOPConnectionKey instance with the supplied values.
     * 
     * This static factory method will attempt to return an already existing instance from a pool of
     * previously created instances. To allow a previously created instance to be returned to the
     * pool, the recycle method must be called on the instance when it is no longer needed.
     */
    public static GIOPConnectionKey create(String outboundChainName,
                                           String host,
                                           int port,
                                           int connectTimeout) {

        // The per-thread slot holds at most one recycled key, and it is cleared before reuse so
        // that two create calls never hand out the same instance.
        IIOPConnectionKey key = (IIOPConnectionKey) store.get();
        if (key != null) {
            store.set(null);
            key.init(outboundChainName, host, port, connectTimeout);
            return key;
        }

        return new IIOPConnectionKey(outboundChainName, host, port, connectTimeout);
    }

    /**
     * Private constructor (instances are obtained through create).
     */
    private IIOPConnectionKey(String outboundChainName, String host, int port, int connectTimeout) {

        super(outboundChainName, host, port, connectTimeout);
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        if (o == null)
            return false;
        // The class is compared exactly, so a key of another GIOPConnectionKey subclass never
        // equals this one, even with the same addresses.
        if (o.getClass() != this.getClass())
            return false;

        GIOPConnectionKey k = (GIOPConnectionKey) o;
        if (!getRemoteAddress().equals(k.getRemoteAddress()))
            return false;
        if (!getLocalAddress().equals(k.getLocalAddress()))
            return false;
        // Factories are compared by name; the remote port is compared with the remote address
        // (an InetSocketAddress), so keys that differ only in port are not equal.
        if (!getVirtualConnectionFactory().getName().equals(
                                                            k.getVirtualConnectionFactory().getName()))
            return false;
        return true;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // The factory object's own hash is used although equals compares names, so equal keys hash
        // alike only if same-named factories share a hash.
        return getVirtualConnectionFactory().hashCode() + getLocalAddress().hashCode()
               + getRemoteAddress().hashCode();
    }

    /**
     * Returns the data associated with this connection.
     * 
     * For our implementation, simply return null.
     */
    public Object getConnectionData() {

        return null;
    }

    /**
     * Does nothing.
     */
    public void removeConnection() {

    }

    /**
     * Does nothing.
     */
    public void addConnection() {

    }

    /**
     * Returns this instance to the per thread cache for reuse.
     */
    public void recycle() {

        // Once recycled, the caller must not use the key again, because the next create on this
        // thread reinitialises it.
        store.set(this);
    }
}
