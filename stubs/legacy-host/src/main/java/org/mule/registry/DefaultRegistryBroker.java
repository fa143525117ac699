// Stand-in for the older-generation host's org.mule.registry.DefaultRegistryBroker: the registries added to an
// application's context (its policies' registries ...), in the order they were added.
package org.mule.registry;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.mule.api.registry.Registry;

public class DefaultRegistryBroker {
    private final List<Registry> registries = new CopyOnWriteArrayList<>();

    public void addRegistry(Registry registry) { registries.add(registry); }

    public void removeRegistry(Registry registry) { registries.remove(registry); }

    Collection<Registry> getRegistries() { return registries; }
}
