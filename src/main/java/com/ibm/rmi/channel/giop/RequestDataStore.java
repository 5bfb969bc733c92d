/*
 * Keeps two kinds of per-request entries, request data and call links, in one HashMap keyed by int
 * request id. Each kind has its own key class, and a key equals only keys of its own class, so
 * request data and a call link with the same id sit side by side. Stores put a fresh key, while
 * lookups and removals reuse one mutable key per kind, rewritten with toFit under the shared lock.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;

import java.util.HashMap;

/**
 * Stores request data and call links keyed by request id.
 */
abstract class RequestDataStore extends HashMap {

    /**
     * Equality and hash come from val alone; Key(7) and LinkKey(7) share hash 7 but are not equal,
     * so both entries stay in the map.
     */
    private static final class Key {
        private int val;

        Key(int val) {
            this.val = val;
        }

        /**
         * Rewrites this key in place and returns it; it is used only on the lookup keys, since
         * rewriting a stored key would change its hash and lose the entry.
         */
        Key toFit(int val) {
            this.val = val;
            return this;
        }

        public boolean equals(Object o) {
            if (o instanceof Key) {
                Key k = (Key) o;
                return val == k.val;
            }

            return false;
        }

        public int hashCode() {
            return val;
        }
    }

    private static final class LinkKey {
        private int val;

        LinkKey(int val) {
            this.val = val;
        }

        LinkKey toFit(int val) {
            this.val = val;
            return this;
        }

        public boolean equals(Object o) {
            if (o instanceof LinkKey) {
                LinkKey k = (LinkKey) o;
                return val == k.val;
            }

            return false;
        }

        public int hashCode() {
            return val;
        }
    }

    // Reusable lookup keys; the first is also the lock
    private final Key skeletonKey = new Key(0);

    /**
     * One lock for both kinds of entry, as both live in the same map; it also guards both lookup
     * keys.
     */
    private final Object lock = skeletonKey;

    private final LinkKey skeletonLinkKey = new LinkKey(0);

    /**
     * Same object as lock, so call-link and request-data operations exclude each other on the
     * shared map.
     */
    private final Object linkLock = lock;

    public void storeRequestData(int id, Object data) {
        synchronized (lock) {
            // A new key each time, because the lookup key is rewritten on every get or remove.
            put(new Key(id), data);
        }
    }

    public Object retrieveRequestData(int id) {
        synchronized (lock) {
            return get(skeletonKey.toFit(id));
        }
    }

    public void clearRequestData(int id) {
        synchronized (lock) {
            remove(skeletonKey.toFit(id));
        }
    }

    // Call links
    public void storeCallLink(int id, CallLink data) {
        synchronized (linkLock) {
            put(new LinkKey(id), data);
        }
    }

    public CallLink retrieveCallLink(int id) {
        synchronized (linkLock) {
            return (CallLink) get(skeletonLinkKey.toFit(id));
        }
    }

    public void clearCallLink(int id) {
        synchronized (linkLock) {
            remove(skeletonLinkKey.toFit(id));
        }
    }

}
