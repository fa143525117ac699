// Stand-in for the older-generation host's org.mule.registry.AbstractRegistry: a registry with an id, the application's
// context and a lifecycle manager that runs its phases.
package org.mule.registry;

import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.lifecycle.LifecycleException;
import org.mule.api.registry.Registry;
import org.mule.lifecycle.RegistryLifecycleManager;

public abstract class AbstractRegistry implements Registry {
    private final String id;
    protected MuleContext muleContext;
    private final RegistryLifecycleManager lifecycleManager;

    protected AbstractRegistry(String id, MuleContext muleContext) {
        this.id = id;
        this.muleContext = muleContext;
        this.lifecycleManager = createLifecycleManager();
    }

    protected RegistryLifecycleManager createLifecycleManager() {
        return new RegistryLifecycleManager(id, this, muleContext);
    }

    public RegistryLifecycleManager getLifecycleManager() { return lifecycleManager; }

    public String getRegistryId() { return id; }

    /** Runs when the registry is initialised, before its objects are. */
    public void doInitialise() throws InitialisationException { }

    /** Runs when the registry is disposed, after its objects are. */
    public void doDispose() { }

    public final void initialise() throws InitialisationException {
        try {
            lifecycleManager.fireLifecycle("initialise");
        } catch (LifecycleException e) {
            throw new InitialisationException(e, this);
        }
    }

    public void dispose() {
        try {
            lifecycleManager.fireLifecycle("dispose");
        } catch (LifecycleException e) {
            throw new IllegalStateException("Could not dispose registry " + id, e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T lookupObject(String key) { return (T) lookupObject(key, true); }
}
