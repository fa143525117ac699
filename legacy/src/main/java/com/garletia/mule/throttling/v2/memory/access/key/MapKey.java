/*
 * Two-part key in which the first part names a map and the second names an entry within it.
 * HazelcastMemory reads these parts through map() and object().
 */
package com.garletia.mule.throttling.v2.memory.access.key;

public class MapKey implements Key {

    private final String algorithm;
    private final String suffix;

    public MapKey(String algorithmId, String keySuffix) {
        algorithm = algorithmId;
        suffix = keySuffix;
    }

    public String map() {
        return algorithm;
    }

    public String object() {
        return suffix;
    }

    @Override
    public boolean equals(Object otherObject) {
        if(otherObject == null || !(otherObject instanceof MapKey)) {
            return false;
        }
        MapKey otherKey = (MapKey) otherObject;
        return algorithm.equals(otherKey.algorithm) && suffix.equals(otherKey.suffix);
    }

    @Override
    public String toString() {
        return "[" + algorithm + " ," + suffix + "]";
    }

    @Override
    public int hashCode() {
        // Hashes the concatenated parts, so ("ab","c") and ("a","bc") share hash 96354 while
        // equals keeps them distinct.
        return (algorithm + suffix).hashCode();
    }
}
