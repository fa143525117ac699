/*
 * Single-string key whose equality and hash come from the wrapped string alone. toString brackets
 * the string, so "abc" prints as [abc].
 */
package com.garletia.mule.throttling.v2.memory.access.key;

public class SingleKey implements Key {

    private final String hash;

    public SingleKey(String key) {
        hash = key;
    }

    @Override
    public boolean equals(Object otherObject) {
        if(otherObject == null || !(otherObject instanceof SingleKey)) {
            return false;
        }
        SingleKey otherKey = (SingleKey) otherObject;
        return hash.equals(otherKey.hash);
    }

    @Override
    public String toString() {
        return "[" + hash + "]" ;
    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }
}
