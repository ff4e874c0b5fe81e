/*
 * Properties whose keySet, keys and entrySet return snapshots sorted by key instead of live views.
 */
package com.torrolix.and.keymapper.support;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public final class SortedProperties extends Properties {

    /**
     * Orders entries by their keys' toString; keys whose strings are equal compare equal, so the
     * TreeSet keeps only one of them.
     */
    final class EntryKeyComparator implements Comparator {

        public final int compare(Object o1, Object o2) {
            Map.Entry Entry1 = (Map.Entry) o1;
            Map.Entry Entry2 = (Map.Entry) o2;
            return Entry1.getKey().toString().compareTo(Entry2.getKey().toString());
        }
    }

    /**
     * Each call builds a new sorted set, so changing it does not change the properties.
     */
    public final Set entrySet() {
        Set Entries = super.entrySet();
        if (Entries != null) {
            Set SortedEntries = new TreeSet(new EntryKeyComparator());
            SortedEntries.addAll(Entries);
            return SortedEntries;
        } else {
            return Entries;
        }
    }

    /**
     * A sorted snapshot built from keySet.
     */
    public final synchronized Enumeration keys() {
        return new Vector(keySet()).elements();
    }

    /**
     * TreeSet uses natural ordering, so all keys must be mutually Comparable, for example all
     * Strings.
     */
    public final Set keySet() {
        Set Keys = super.keySet();
        if (Keys != null) {
            Keys = new TreeSet(Keys);
        }
        return Keys;
    }

}
