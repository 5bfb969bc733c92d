package com.ibm.rmi.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A multiple partition hash map. This is a wrapper around an array of smaller,
 * individually synchronized maps, each one containing a partition of the keys.
 * The partitioning is based on the hash value.
 * 
 * The bulk operations lock all partitions involved.
 */
public class MPHashMap extends AbstractMapLite {

	//
	// The partitions; keys are stored wrapped in Key objects.
	//
	private final Map[] maps;
	// one reusable lookup key per partition
	private final Key[] lookupKeys;
	
	/**
	 * If true, hash the identity hash code in storage, otherwise the hashcode()
	 * result on stored keys is used.
	 */
	private final boolean useIdentityHashCode;

	private static final Comparator identityComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			// Orders partitions by identity hash, so that bulk operations acquire partition
			// monitors in a consistent order.
			return System.identityHashCode(o1)-System.identityHashCode(o2);
		}
	};

	/**
	 * Since the fields are final, this constructor is used by the other
	 * constructors to set them.
	 * 
	 * @param mapCount
	 */
	private MPHashMap( int mapCount, boolean useIDHash) {

		useIdentityHashCode = useIDHash;

		//
		// Make the map count odd, to avoid clustering.
		//
		maps = new Map[mapCount | 0x00000001];
		lookupKeys = new Key[mapCount | 0x00000001];
	}
	
	protected MPHashMap( boolean useIDHash, int mapCount) {

		this( mapCount, useIDHash);
		for ( int i = 0; i < maps.length; i++) {
			maps[i] = new HashMap();
			// Each lookup key is only ever used while holding its own partition's monitor.
			lookupKeys[i] = createKey();
		}
	}

	protected MPHashMap( boolean useIDHash, int mapCount, int initialCapacity) {

		this( mapCount, useIDHash);
		for ( int i = 0; i < maps.length; i++) {
			maps[i] = new HashMap( initialCapacity);
			lookupKeys[i] = createKey();
		}
	}

	protected MPHashMap( boolean useIDHash, int mapCount,
			int initialCapacity, float loadFactor) {
		
		this( mapCount, useIDHash);
		
		for ( int i = 0; i < maps.length; i++) {
			maps[i] = new HashMap( initialCapacity, loadFactor);
			lookupKeys[i] = createKey();
		}
	}

	public MPHashMap( int mapCount) {
		this(false, mapCount);
	}

	public MPHashMap( int mapCount, int initialCapacity) {
		this(false, mapCount, initialCapacity);
	}
	
	public MPHashMap( int mapCount, int initialCapacity,
			float loadFactor) {
		this(false, mapCount, initialCapacity, loadFactor);
	}

	/**
	 * Compute the index in the larger map of all smaller maps.
	 * 
	 * @param hashCode
	 */
	private final int getIndexForHash( int hashCode) {
		//
		// This assumes the HashMap will do the proper re-hashing.
		//
		return (hashCode & 0x7fffffff) % maps.length;
	}

	/**
	 * Hash up the key according to mode rules. This hash is used to determine
	 * the partition and is stored in the key.
	 * 
	 * @param k
	 */
	private int hash( Object k) {
		int code = 0;
		// A null key hashes to 0 in both modes.
		if ( useIdentityHashCode) {
			code = System.identityHashCode( k);
		} else if ( k != null) {
			code = k.hashCode();
		}
		return code;
	}

	/**
	 * Performs the equal operation recursively, locking each object
	 * of the iterator in turn before comparing.
	 * 
	 * @param i
	 * @param map
	 */
	private final boolean syncEquals( Iterator i, Map map) {
		
		//
		// Lock every partition before comparing.
		//
		synchronized ( i.next()) {
			// Each recursion level holds one more monitor. The innermost level works while every
			// partition of both maps is locked.
			if ( i.hasNext()) {
				return syncEquals( i, map);
			} else {
				//
				// Now it is safe to do your stuff...
				//
				
				if ( size() != map.size()) {
					return false;
				}

				for ( int index = 0; index < maps.length; index++) {
					Iterator entries = maps[index].entrySet().iterator();
					while ( entries.hasNext()) {
						Map.Entry e = ( Map.Entry) entries.next();
						//
						// Values are compared with equals(); a null value needs the key present.
						//
						Object k = ( ( Key) e.getKey()).getRealKey(), v = e.getValue();
						if ( v == null ? map.get( k) != null || !map.containsKey( k) : !v.equals( map.get( k))) {
							return false;
						}
					}
				}
				return true;
			}
		}
	}
	
	/**
	 * Performs the putAll operation recursively, locking each object
	 * of the iterator in turn before copying.
	 * 
	 * @param i
	 * @param t
	 */
	private final void syncPutAll( Iterator i, MPHashMap t) {
		synchronized( i.next()) {
			if ( i.hasNext()) {
				syncPutAll( i, t);
			} else {
				//
				// We have all the locks, now operate...
				//
				for ( int ii = 0; ii < t.maps.length; ii++) {
					Iterator entries = t.maps[ii].entrySet().iterator();
					while ( entries.hasNext()) {
						Map.Entry e = ( Map.Entry) entries.next();
						// put() re-enters a partition monitor this thread already holds.
						put( ( ( Key) e.getKey()).getRealKey(), e.getValue());
					}
				}
			}
		}
	}

	/**
	 * Create a key instance with empty parameters for internal use only.
	 */
	protected Key createKey() {
		return new Key();
	}

	/**
	 * Create a stand-alone instance of an internal key, for storage.
	 * Subclasses may override this.
	 */
	protected Key createKey(Object k, int h) {
	    return new Key(k, h);
	}

	/**
	 * Exposes the lock objects, in case anyone else wants to lock.
	 * 
	 * @param key
	 *            the conventional key to compute the map index
	 */
	public final Object getLockObject( Object key) {
		// Synchronizing on the returned object excludes concurrent operations on that key's
		// partition only.
		return maps[ getIndexForHash( hash(key))] ;
	}

	/**
	 * Partitions are locked one at a time, so the clear is not atomic across partitions. The same
	 * holds for size(), isEmpty(), containsValue() and hashCode().
	 */
	public final void clear() {
		for ( int index = 0; index < maps.length; index++) {
			synchronized ( maps[index]) {
				maps[index].clear();
			}
		}
	}

	public final boolean containsKey( Object key) {
		int hash = hash( key);
		int index = getIndexForHash( hash);
		synchronized ( maps[index]) {
			//
			// We use one reusable key per submap, alongside the map's
			// lock.
			//
			Key k = lookupKeys[index];
			// The shared key is reset after use so that it keeps no reference to the caller's
			// object.
			k.set( key, hash);
			boolean b = maps[index].containsKey( k);
			k.reset();
			return b;
		}
	}

	public final boolean containsValue(Object value) {
		for ( int index = 0; index < maps.length; index++) {
			synchronized ( maps[ index]) {
				if ( maps[index].containsValue( value)) {
					return true;
				}
			}
		}
		return false;
	}

	public final boolean equals(Object o) {
		if ( o == this) {
			return true;
		}
		if ( o instanceof Map) {

			Map map = ( Map) o;
			//
			// We need to lock all the maps involved, and do it as
			// deadlock-free as possible: order, order order.
			//
			SortedSet set = new TreeSet( identityComparator);
			set.addAll( Arrays.asList(maps));
			if ( map instanceof MPHashMap) {
				//
				// Lock the other map's partitions too.
				//
				set.addAll( Arrays.asList(( ( MPHashMap) map).maps));
			}
			// A map that is not an MPHashMap is read without taking its own locks.
			return syncEquals( set.iterator(), map);
		} else {
			return false;
		}
	}

	public final Object get(Object key) {
		int hash = hash( key);
		int index = getIndexForHash( hash);
		synchronized ( maps[index]) {
			Key k = lookupKeys[index];
			k.set( key, hash);
			Object value = maps[index].get( k);
			k.reset();
			return value;
		}
	}

	public final int hashCode() {
		int code = 0;
		for ( int index = 0; index < maps.length; index++) {
			synchronized ( maps[index]) {
				code += maps[index].hashCode();
			}
		}
		return code;
	}

	public final boolean isEmpty() {
		for ( int index = 0; index < maps.length; index++) {
			synchronized ( maps[index]) {
				if ( !maps[index].isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	public final Object put(Object key, Object value) {
		int hash = hash(key);
		// Stored entries need their own Key, because the per-partition lookup key is reused.
		Key k = createKey( key, hash);
		Map map = maps[ getIndexForHash( hash)];
		synchronized( map) {
			return map.put( k, value);
		}
	}

	public final void putAll( Map t){
		//
		// we've got to lock 'in order' to reduce the probability
		// of a deadlock...
		//
		if ( t instanceof MPHashMap) {
			MPHashMap mp = ( MPHashMap) t;
			SortedSet masterSet = new TreeSet( identityComparator);
			masterSet.addAll( Arrays.asList(maps));
			masterSet.addAll( Arrays.asList(mp.maps));
			syncPutAll( masterSet.iterator(), mp);
		} else {
			// Each put locks its partition separately, so this copy is not atomic.
			for (Iterator i = t.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				put(e.getKey(), e.getValue());
			}
		}
	}

	public final Object remove( Object key) {
		int hash = hash( key);
		int index = getIndexForHash( hash);
		synchronized ( maps[ index]) {
			Key k = lookupKeys[index];
			k.set( key, hash);
			Object value = maps[index].remove( k);
			k.reset();
			return value;
		}
	}

	public final int size() {
		int size = 0;
		for ( int index = 0; index < maps.length; index++) {
			synchronized ( maps[index]) {
				size += maps[index].size();
			}
		}
		return size;
	}


	/**
	 * Enclosure class that represents the real keys internally.
	 */
	protected static class Key {

		private Object realKey;
		private int hash;

		Key() {
			this( null, 0);
		}

		Key( Object realKey, int hashCode) {
			set( realKey, hashCode);
		}

		/**
		 * Stored keys and lookup keys match through the real keys' equals(). The hash is the value
		 * captured at set() time.
		 */
		public boolean equals( Object o) {
			//
			// Only Keys are equal to Keys; the real keys are compared.
			//
			return ( o instanceof Key) &&
					( realKey == null ? ( ( Key) o).realKey == null
							: realKey.equals( ( ( Key) o).realKey));
		}

		public final int hashCode() {
			return hash;
		}

		final Object getRealKey() {
			return realKey;
		}

		/**
		 * Sets the key, so that a lookup key can be reused.
		 */
		final void set( Object realKey, int hash) {
			this.realKey = realKey;
			this.hash = hash;
		}

		final void reset() {
			realKey = null;
			hash = 0;
		}
	}
}
