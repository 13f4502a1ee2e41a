/*
 * Maps each key to a list of values, so putting under an existing key keeps the earlier values
 * instead of replacing them. Values are pushed onto the front of each key's LinkedList, so get and
 * remove reach the most recent one first. A running count of stored values, not keys, backs size.
 */
package com.ixnovik.app.custom;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class MultiValueMap<K, V> implements Map<K, V> {
    private HashMap<K, LinkedList<V>> listsByKey = new HashMap<>();
    /**
     * Total values across all lists: put adds one, remove takes one off, clear resets it. After
     * put(a,1), put(a,2), put(b,3) it is 3 while there are two keys.
     */
    int count = 0;

    /**
     * Returns the backing map's own entry set, so changes made through it reach the lists without
     * adjusting count.
     */
    public Set<Entry<K, LinkedList<V>>> entriesOfLists() {
        return listsByKey.entrySet();
    }

    @Override
    public void clear() {
        listsByKey.clear();
        count = 0;
    }

    /**
     * remove leaves an emptied list in place, so a key whose list is empty counts as absent.
     */
    @Override
    public boolean containsKey(Object key) {
        LinkedList<V> list = listsByKey.get(key);
        if (list == null) {
            return false;
        }

        return list.size() > 0;
    }

    @Override
    public boolean containsValue(Object value) {
        for (LinkedList<V> list : listsByKey.values()) {
            for (V val : list) {
                if (val.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // TODO: implement
        return null;
    }

    @Override
    public V get(Object key) {
        LinkedList<V> list = listsByKey.get(key);

        if (list == null || list.size() == 0) {
            return null;
        }

        return list.getFirst();
    }

    @Override
    public boolean isEmpty() {
        return listsByKey.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return listsByKey.keySet();
    }

    /**
     * push puts the value at the head, so after put(a,1) then put(a,2), get(a) returns 2. Returns
     * the value just stored.
     */
    @Override
    public V put(K key, V value) {
        LinkedList<V> list = listsByKey.get(key);

        if (list == null) {
            list = new LinkedList<>();
            list.push(value);
            listsByKey.put(key, list);
        } else {
            list.push(value);
        }
        count++;

        return value;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public V remove(Object key) {
        LinkedList<V> list = listsByKey.get(key);

        if (list == null || list.size() == 0) {
            return null;
        }

        count--;
        return list.removeFirst();
    }

    @Override
    public int size() {
        return count;
    }

    @Override
    public Collection<V> values() {
        // TODO: implement
        return null;
    }
}
