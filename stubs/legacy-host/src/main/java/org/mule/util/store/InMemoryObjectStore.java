// Stand-in for the older-generation host's org.mule.util.store.InMemoryObjectStore: called members only.
package org.mule.util.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import org.mule.api.store.ListableObjectStore;
import org.mule.api.store.ObjectAlreadyExistsException;
import org.mule.api.store.ObjectDoesNotExistException;
import org.mule.api.store.ObjectStoreException;
import org.mule.config.i18n.CoreMessages;

/** A map-backed store. */
public class InMemoryObjectStore<T extends Serializable> implements ListableObjectStore<T> {
    protected final ConcurrentHashMap<Serializable, T> map = new ConcurrentHashMap<>();
    public boolean contains(Serializable key) { return map.containsKey(key); }
    public void store(Serializable key, T value) throws ObjectStoreException {
        if (map.putIfAbsent(key, value) != null) throw new ObjectAlreadyExistsException(CoreMessages.objectAlreadyExists(String.valueOf(key)));
    }
    public T retrieve(Serializable key) throws ObjectStoreException {
        T v = map.get(key);
        if (v == null) throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        return v;
    }
    public T remove(Serializable key) throws ObjectStoreException {
        T v = map.remove(key);
        if (v == null) throw new ObjectDoesNotExistException(CoreMessages.objectNotFound(key));
        return v;
    }
    public boolean isPersistent() { return false; }
    public void clear() { map.clear(); }
    public void open() { }
    public void close() { }
    public List<Serializable> allKeys() { return new ArrayList<>(map.keySet()); }
}
