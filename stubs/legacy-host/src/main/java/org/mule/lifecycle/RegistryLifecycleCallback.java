// Stand-in for the older-generation host's org.mule.lifecycle.RegistryLifecycleCallback: takes a registry through a
// phase: its own hook, then every object it holds that has the phase (initialise, start, stop, dispose).
package org.mule.lifecycle;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.registry.Registry;
import org.mule.registry.AbstractRegistry;

public class RegistryLifecycleCallback<T> {
    protected final RegistryLifecycleManager registryLifecycleManager;

    public RegistryLifecycleCallback(RegistryLifecycleManager registryLifecycleManager) {
        this.registryLifecycleManager = registryLifecycleManager;
    }

    public void onTransition(String phaseName, T object) throws MuleException {
        Registry registry = (Registry) object;
        if ("initialise".equals(phaseName) && registry instanceof AbstractRegistry) ((AbstractRegistry) registry).doInitialise();
        // Objects get the phase in lookup order; the host orders them by type for each phase.
        for (Object held : registry.lookupLocalObjects(Object.class)) {
            if (held != registry) applyPhase(phaseName, held);
        }
        if ("dispose".equals(phaseName) && registry instanceof AbstractRegistry) ((AbstractRegistry) registry).doDispose();
    }

    static void applyPhase(String phase, Object target) throws MuleException {
        if ("initialise".equals(phase) && target instanceof Initialisable) ((Initialisable) target).initialise();
        else if ("start".equals(phase) && target instanceof Startable) ((Startable) target).start();
        else if ("stop".equals(phase) && target instanceof Stoppable) ((Stoppable) target).stop();
        else if ("dispose".equals(phase) && target instanceof Disposable) ((Disposable) target).dispose();
    }
}
