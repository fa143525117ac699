// Stand-in for the older-generation host's org.mule.config.spring.SpringRegistryLifecycleManager: the phases of a
// Spring registry.
package org.mule.config.spring;

import org.mule.api.MuleContext;
import org.mule.lifecycle.RegistryLifecycleManager;

public class SpringRegistryLifecycleManager extends RegistryLifecycleManager {
    public SpringRegistryLifecycleManager(String id, SpringRegistry object, MuleContext muleContext) {
        super(id, object, muleContext);
    }
}
