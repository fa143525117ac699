// Stand-in for the older-generation host's org.mule.registry.MuleRegistryHelper: an application's registry. Its own
// objects live in a map (objects that want the context get it on registration); lookups then go on to the registries
// added to the context through the broker.
package org.mule.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.MuleContextAware;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.api.registry.Registry;

public class MuleRegistryHelper implements MuleRegistry {
    private final DefaultRegistryBroker registry;
    private final Map<String, Object> objects;
    private final MuleContext muleContext;

    public MuleRegistryHelper(DefaultRegistryBroker registry, Map<String, Object> objects, MuleContext muleContext) {
        this.registry = registry;
        this.objects = objects;
        this.muleContext = muleContext;
    }

    @SuppressWarnings("unchecked")
    public <T> T lookupObject(String key) { return (T) lookupObject(key, true); }

    public Object lookupObject(String key, boolean applyLifecycle) {
        Object found = objects.get(key);
        for (Registry added : registry.getRegistries()) {
            if (found != null) break;
            found = added.lookupObject(key, applyLifecycle);
        }
        return found;
    }

    public Object get(String key) { return lookupObject(key); }

    public <T> T lookupObject(Class<T> type) throws RegistrationException {
        Collection<T> found = lookupObjects(type);
        return found.isEmpty() ? null : found.iterator().next();
    }

    public <T> Collection<T> lookupObjects(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object o : objects.values()) if (type.isInstance(o)) found.add(type.cast(o));
        for (Registry added : registry.getRegistries()) found.addAll(added.lookupObjects(type));
        return found;
    }

    public void registerObject(String key, Object value) {
        if (value instanceof MuleContextAware) ((MuleContextAware) value).setMuleContext(muleContext);
        objects.put(key, value);
    }

    public Object unregisterObject(String key) { return objects.remove(key); }

    public <T> Map<String, T> lookupByType(Class<T> type) {
        Map<String, T> found = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : objects.entrySet()) if (type.isInstance(e.getValue())) found.put(e.getKey(), type.cast(e.getValue()));
        for (Registry added : registry.getRegistries()) found.putAll(added.lookupByType(type));
        return found;
    }

    /** No transformers are registered in this host: none is found. */
    public org.mule.api.transformer.Transformer lookupTransformer(org.mule.api.transformer.DataType<?> source, org.mule.api.transformer.DataType<?> result) { return null; }

    public FlowConstruct lookupFlowConstruct(String name) {
        Object o = lookupObject(name);
        return o instanceof FlowConstruct ? (FlowConstruct) o : null;
    }
}
