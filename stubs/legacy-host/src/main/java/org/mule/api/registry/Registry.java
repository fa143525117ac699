// Stand-in for the older-generation host's org.mule.api.registry.Registry: called members only.
package org.mule.api.registry;

import java.util.Collection;
import java.util.Map;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;

public interface Registry extends Initialisable, Disposable {
    String getRegistryId();
    <T> T lookupObject(String key);
    Object lookupObject(String key, boolean applyLifecycle);
    <T> Collection<T> lookupObjects(Class<T> type);
    <T> Collection<T> lookupLocalObjects(Class<T> type);
    <T> Map<String, T> lookupByType(Class<T> type);
    boolean isReadOnly();
}
