// Stand-in for the older-generation host's org.mule.el.context.AbstractMapContext: called members only.
package org.mule.el.context;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A map view an expression sees, made from keySet, get and put. */
public abstract class AbstractMapContext<K, V> extends AbstractMap<K, V> {
    public abstract Set<K> keySet();
    public abstract V get(Object key);
    public abstract V put(K key, V value);

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> entries = new HashSet<>();
        for (K key : keySet()) entries.add(new SimpleEntry<K, V>(key, get(key)));
        return entries;
    }
}
