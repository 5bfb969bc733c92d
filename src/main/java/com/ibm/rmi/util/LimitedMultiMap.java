package com.ibm.rmi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A map from a key to at most <code>multiplicity</code> values. Putting a
 * value under a key that already holds that many drops the key's oldest
 * value.
 * <p>
 * Removals may be scheduled from any thread without the lock that guards
 * the map; the owner applies them with {@link #performScheduledRemovals}.
 * Every other operation must be called under the owner's lock.
 */
public class LimitedMultiMap {

    /**
     * The most values kept per key.
     */
    public final int multiplicity;

    /** Key to its Entry. */
    private final Map map = new HashMap();

    /** RemoveTokens not yet applied. */
    private List scheduled = new ArrayList();

    /** The number of values. */
    private int size;

    /**
     * A no-op hook lets put and remove call it without a null check. setHook must not be given
     * null.
     */
    private Hook hook = new Hook() {};

    public LimitedMultiMap(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    /**
     * Told of each value added to or removed from the map.
     */
    public abstract static class Hook {

        /**
         * A value was added. The index is the number of values the key
         * held before: 0 when the given key is now stored in the map, else
         * an equal key is stored already and the given one is not kept.
         */
        protected void add(Object key, Object value, int index) {
        }

        /**
         * A value was removed. The key is the stored one; the index is the
         * number of values it still holds: 0 when it has left the map.
         */
        protected void remove(Object key, Object value, int index) {
        }
    }

    /**
     * Identifies one value put into the map, for its later removal.
     */
    public static final class RemoveToken {

        private final Entry entry;
        private final Object value;

        RemoveToken(Entry entry, Object value) {
            this.entry = entry;
            this.value = value;
        }
    }

    /** A stored key with its values, oldest first. */
    private static final class Entry {

        final Object key;
        final List values = new ArrayList();

        Entry(Object key) {
            this.key = key;
        }
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    /**
     * Adds a value under the key.
     *
     * @return the token that removes this value again
     */
    public RemoveToken put(Object key, Object value) {
        Entry entry = (Entry) map.get(key);
        // The oldest value, at index 0, is evicted before the add, so a key never holds more than
        // multiplicity values. A multiplicity below 1 still keeps one value.
        if (entry != null && entry.values.size() >= multiplicity)
            remove(entry, 0);
        // The key is looked up again because the eviction may have removed the emptied entry from
        // the map.
        entry = (Entry) map.get(key);
        if (entry == null) {
            entry = new Entry(key);
            map.put(key, entry);
        }
        entry.values.add(value);
        ++size;
        hook.add(key, value, entry.values.size() - 1);
        // The token holds the Entry, not the key. An entry leaves the map only when empty and is
        // never added to again, so a token for an evicted entry removes nothing.
        return new RemoveToken(entry, value);
    }

    /**
     * The values held under the key, oldest first; empty if none.
     */
    public Collection get(Object key) {
        Entry entry = (Entry) map.get(key);
        // This is a read-only view, not a copy. It follows later changes and must be read under
        // the owner's lock.
        return entry == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(entry.values);
    }

    /**
     * Removes the value from under the key.
     *
     * @return whether it was there
     */
    public boolean remove(Object key, Object value) {
        Entry entry = (Entry) map.get(key);
        return entry != null && remove(entry, value);
    }

    private boolean remove(Entry entry, Object value) {
        // indexOf compares with equals, so the oldest equal value goes, not necessarily the one a
        // token was made for.
        int index = entry.values.indexOf(value);
        if (index < 0)
            return false;
        remove(entry, index);
        return true;
    }

    private void remove(Entry entry, int index) {
        Object value = entry.values.remove(index);
        --size;
        // The identity check keeps a stale entry from removing a newer entry stored under the same
        // key.
        if (entry.values.isEmpty() && map.get(entry.key) == entry)
            map.remove(entry.key);
        hook.remove(entry.key, value, entry.values.size());
    }

    /**
     * Schedules the removal of the value from under the key.
     */
    public void scheduleRemoval(Object key, Object value) {
        // The entry is fixed now. If the key is emptied and put again before the removal runs, the
        // removal hits the old entry and removes nothing.
        Entry entry = (Entry) map.get(key);
        if (entry != null)
            scheduleRemoval(new RemoveToken(entry, value));
    }

    /**
     * Schedules the removal of the value the token was given for; a null
     * token (a value never put) is ignored.
     */
    public void scheduleRemoval(RemoveToken token) {
        if (token == null)
            return;
        // Only the scheduled list is guarded by this monitor, so no owner lock is needed here.
        synchronized (this) {
            scheduled.add(token);
        }
    }

    /**
     * Applies the scheduled removals.
     *
     * @return whether any value was removed
     */
    public boolean performScheduledRemovals() {
        List tokens;
        synchronized (this) {
            if (scheduled.isEmpty())
                return false;
            // The list is swapped under the monitor and the tokens are applied outside it, so
            // scheduling threads do not wait. Tokens scheduled meanwhile wait for the next call.
            tokens = scheduled;
            scheduled = new ArrayList();
        }
        boolean removed = false;
        for (Iterator i = tokens.iterator(); i.hasNext(); ) {
            RemoveToken token = (RemoveToken) i.next();
            // The |= applies every token, where || would stop at the first removal.
            removed |= remove(token.entry, token.value);
        }
        return removed;
    }

    public Iterator keyIterator() {
        return map.keySet().iterator();
    }

    /**
     * Iterates over all values; its remove() removes the value from the map.
     */
    public Iterator valueIterator() {
        // A snapshot of the entries lets an emptied entry leave the map mid-iteration without a
        // ConcurrentModificationException. Entries added later are not visited.
        final Iterator entries = new ArrayList(map.values()).iterator();
        return new Iterator() {
            private Entry entry;
            private int next;

            public boolean hasNext() {
                // This skips entries emptied since the snapshot.
                while ((entry == null || next >= entry.values.size()) && entries.hasNext()) {
                    entry = (Entry) entries.next();
                    next = 0;
                }
                return entry != null && next < entry.values.size();
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return entry.values.get(next++);
            }

            public void remove() {
                // Stepping next back to the value just returned means the following next() yields
                // the value that shifted into its place. This must follow a next().
                LimitedMultiMap.this.remove(entry, --next);
            }
        };
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
}
