// Stand-in for the older-generation host's org.mule.config.spring.SpringRegistry: a registry over a Spring context,
// refreshed when the registry is initialised and closed when it is disposed.
package org.mule.config.spring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.mule.api.MuleContext;
import org.mule.lifecycle.RegistryLifecycleManager;
import org.mule.registry.AbstractRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class SpringRegistry extends AbstractRegistry {
    protected ApplicationContext applicationContext;

    public SpringRegistry(String id, ApplicationContext applicationContext, MuleContext muleContext) {
        super(id, muleContext);
        this.applicationContext = applicationContext;
    }

    @Override
    protected RegistryLifecycleManager createLifecycleManager() {
        return new SpringRegistryLifecycleManager(getRegistryId(), this, muleContext);
    }

    @Override
    public void doInitialise() {
        ((ConfigurableApplicationContext) applicationContext).refresh();
    }

    @Override
    public void doDispose() {
        ((ConfigurableApplicationContext) applicationContext).close();
    }

    public Object lookupObject(String key, boolean applyLifecycle) {
        return applicationContext.containsBean(key) ? applicationContext.getBean(key) : null;
    }

    public <T> Collection<T> lookupObjects(Class<T> type) {
        return new ArrayList<>(applicationContext.getBeansOfType(type).values());
    }

    public <T> Collection<T> lookupLocalObjects(Class<T> type) {
        return new ArrayList<>(internalLookupByTypeWithoutAncestors(type, true, true).values());
    }

    public <T> Map<String, T> lookupByType(Class<T> type) {
        return applicationContext.getBeansOfType(type);
    }

    /** This context's own beans of the type (not its parent's), by name. */
    protected <T> Map<String, T> internalLookupByTypeWithoutAncestors(Class<T> type, boolean nonSingletons, boolean eagerInit) {
        return applicationContext.getBeansOfType(type, nonSingletons, eagerInit);
    }

    /** Autowires the object with this context's beans. */
    public <T> T inject(T object) {
        ((ConfigurableApplicationContext) applicationContext).getBeanFactory().autowireBean(object);
        return object;
    }

    public boolean isReadOnly() { return false; }
}
