// Stand-in for the older-generation host's org.mule.api.registry.MuleRegistry: called members only.
package org.mule.api.registry;

import org.mule.api.construct.FlowConstruct;

public interface MuleRegistry {
    <T> T lookupObject(String key);
    Object get(String key);
    <T> T lookupObject(Class<T> type) throws RegistrationException;
    <T> java.util.Collection<T> lookupObjects(Class<T> type);
    void registerObject(String key, Object value) throws RegistrationException;
    Object unregisterObject(String key) throws RegistrationException;
    FlowConstruct lookupFlowConstruct(String name);
}
