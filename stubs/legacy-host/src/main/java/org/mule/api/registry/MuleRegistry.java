// Stand-in for the older-generation host's org.mule.api.registry.MuleRegistry: called members only.
package org.mule.api.registry;

import org.mule.api.construct.FlowConstruct;

public interface MuleRegistry {
    <T> T lookupObject(String key);
    Object lookupObject(String key, boolean applyLifecycle);
    Object get(String key);
    <T> T lookupObject(Class<T> type) throws RegistrationException;
    <T> java.util.Collection<T> lookupObjects(Class<T> type);
    void registerObject(String key, Object value) throws RegistrationException;
    Object unregisterObject(String key) throws RegistrationException;
    FlowConstruct lookupFlowConstruct(String name);
    <T> java.util.Map<String, T> lookupByType(Class<T> type);
    org.mule.api.transformer.Transformer lookupTransformer(org.mule.api.transformer.DataType<?> source, org.mule.api.transformer.DataType<?> result) throws org.mule.api.transformer.TransformerException;
}
