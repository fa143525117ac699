/*
 * Hooks into Mule context creation to replace the default object stores with ones backed by a
 * bound Cloud Foundry cache service. For each new context it builds a factory and registers its
 * stores under four registry names. The initialized flag is set by initialise and cleared by
 * dispose or by a registration failure.
 */
package com.garletia.mule.cloudfoundry.boot;

import com.garletia.mule.cloudfoundry.CloudFoundryObjectStoreFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.MuleCoreExtension;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.registry.MuleRegistry;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.mule.util.store.DefaultObjectStoreFactory;

public class CloudFoundryCoreExtension extends AbstractDeploymentListener implements MuleCoreExtension {

    private static final Log      logger      = LogFactory.getLog(CloudFoundryCoreExtension.class);
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public String getName() {
        return "Mule CloudFoundry Core Extension";
    }

    public void dispose() {
        initialized.set(false);
    }

    public void start() throws MuleException {

    }

    public void stop() throws MuleException {

    }

    public void onMuleContextCreated(String appName, MuleContext context) {
        MuleRegistry registry = context.getRegistry();
        DefaultObjectStoreFactory factory = null;
        
        try {
            // A new factory is built per context, so VCAP_SERVICES is parsed again for each
            // application.
            factory = new CloudFoundryObjectStoreFactory();
            
            registry.registerObject("_defaultInMemoryObjectStore", factory.createDefaultInMemoryObjectStore());
            registry.registerObject("_defaultPersistentObjectStore", factory.createDefaultPersistentObjectStore());
            registry.registerObject("_defaultUserObjectStore", factory.createDefaultUserObjectStore());
            registry.registerObject("_defaultTransientUserObjectStore", factory.createDefaultUserTransientObjectStore());
        }
        catch (Exception e) {
            logger.error("Unable to register Object Store: ", e);
            initialized.set(false);
        }
    }

    public void initialise() throws InitialisationException {
        initialized.set(true);
    }

}
