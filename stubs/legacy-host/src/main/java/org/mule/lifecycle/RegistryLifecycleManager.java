// Stand-in for the older-generation host's org.mule.lifecycle.RegistryLifecycleManager: runs a registry's phases
// (initialise, start, stop, dispose) through one callback per phase and remembers which are done.
package org.mule.lifecycle;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.LifecycleException;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.registry.Registry;

public class RegistryLifecycleManager implements LifecycleManager {
    protected final Map<String, RegistryLifecycleCallback> callbacks = new LinkedHashMap<>();
    protected final MuleContext muleContext;
    private final String id;
    private final Registry object;
    private final Set<String> completed = new LinkedHashSet<>();

    public RegistryLifecycleManager(String id, Registry object, MuleContext muleContext) {
        this.id = id;
        this.object = object;
        this.muleContext = muleContext;
        registerPhases();
    }

    protected void registerPhases() {
        for (String phase : new String[] {"initialise", "start", "stop", "dispose"}) {
            callbacks.put(phase, new RegistryLifecycleCallback<Registry>(this));
        }
    }

    /**
     * No order check: any phase fires at any time, unlike the host, which refuses out-of-order
     * transitions.
     */
    @SuppressWarnings("unchecked")
    public void fireLifecycle(String phase) throws LifecycleException {
        try {
            callbacks.get(phase).onTransition(phase, object);
        } catch (LifecycleException e) {
            throw e;
        } catch (MuleException e) {
            throw new LifecycleException(e, object);
        }
        if ("stop".equals(phase)) completed.remove("start");
        completed.add(phase);
    }

    public boolean isPhaseComplete(String phase) { return completed.contains(phase); }

    public void applyCompletedPhases(Object target) throws MuleException {
        for (String phase : completed) RegistryLifecycleCallback.applyPhase(phase, target);
    }

    public String getId() { return id; }
}
