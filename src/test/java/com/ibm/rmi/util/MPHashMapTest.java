/*
 * Checks that MPHashMap, whatever partition count it is built with, behaves as one Map. Entries
 * spread over partitions, a null key among them, must be counted, found and removed as a whole,
 * and equality must follow the Map contract against another MPHashMap and against a plain HashMap.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MPHashMapTest {

    @Test
    public void keysSpreadOverPartitionsBehaveAsOneMap() {
        MPHashMap map = new MPHashMap(4);
        for (int i = 0; i < 100; i++)
            map.put("k" + i, Integer.valueOf(i));
        map.put(null, "none");
        assertEquals(101, map.size());
        assertEquals(Integer.valueOf(42), map.get("k42"));
        assertEquals("none", map.get(null));
        assertTrue(map.containsKey("k99"));
        assertTrue(map.containsValue(Integer.valueOf(7)));
        assertEquals(Integer.valueOf(3), map.remove("k3"));
        assertFalse(map.containsKey("k3"));
        assertNull(map.get("k3"));

        // The copy has a different partition count, so equality must not depend on how entries are
        // split.
        MPHashMap copy = new MPHashMap(2);
        copy.putAll(map);
        assertEquals(map, copy);
        Map plain = new HashMap();
        plain.put("k1", Integer.valueOf(1));
        assertFalse(map.equals(plain));
        map.clear();
        assertTrue(map.isEmpty());
    }

    @Test
    public void equalsComparesValuesAndKeysAsMapsDo() {
        MPHashMap map = new MPHashMap(3);
        Map plain = new HashMap();
        // new String gives distinct but equal values, so equals must compare values by equals, not
        // identity.
        map.put("k", new String("v"));
        plain.put("k", new String("v"));
        assertTrue(map.equals(plain));
        // Null values under different keys ("n" against "m") must still make the maps unequal.
        map.put("n", null);
        plain.put("m", null);
        assertFalse(map.equals(plain));
    }
}
