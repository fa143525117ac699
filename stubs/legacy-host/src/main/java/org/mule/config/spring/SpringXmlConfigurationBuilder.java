// Stand-in for the older-generation host's org.mule.config.spring.SpringXmlConfigurationBuilder: configures an
// application's context from XML resources: makes the Spring context, the registry over it, and applies the lifecycle.
package org.mule.config.spring;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.mule.api.MuleContext;
import org.mule.api.config.ConfigurationException;
import org.mule.api.lifecycle.LifecycleManager;
import org.mule.api.lifecycle.Startable;
import org.mule.api.registry.Registry;
import org.mule.config.ConfigResource;
import org.springframework.context.ApplicationContext;

public class SpringXmlConfigurationBuilder {
    protected ConfigResource[] configResources;
    protected Registry registry;
    protected ApplicationContext parentContext;

    public SpringXmlConfigurationBuilder(ConfigResource[] configResources) throws ConfigurationException {
        this.configResources = configResources;
    }

    public void configure(MuleContext muleContext) throws ConfigurationException {
        try {
            List<ConfigResource> resources = getConfigResources();
            ApplicationContext applicationContext = doCreateApplicationContext(muleContext, resources.toArray(new ConfigResource[0]), new OptionalObjectsController());
            createSpringRegistry(muleContext, applicationContext);
            // This host keeps no lifecycle of the application context itself: the registry's is applied.
            applyLifecycle(((org.mule.registry.AbstractRegistry) registry).getLifecycleManager());
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    protected ApplicationContext doCreateApplicationContext(MuleContext muleContext, ConfigResource[] configResources, OptionalObjectsController optionalObjectsController) {
        MuleArtifactContext context = new MuleArtifactContext(muleContext, configResources, optionalObjectsController);
        if (parentContext != null) context.setParent(parentContext);
        return context;
    }

    protected List<ConfigResource> getConfigResources() throws IOException {
        return Arrays.asList(configResources);
    }

    protected void createSpringRegistry(MuleContext muleContext, ApplicationContext applicationContext) throws Exception {
        registry = new SpringRegistry("spring", applicationContext, muleContext);
        registry.initialise();
    }

    protected void applyLifecycle(LifecycleManager lifecycleManager) throws Exception {
        if (!lifecycleManager.isPhaseComplete(Startable.PHASE_NAME)) lifecycleManager.fireLifecycle(Startable.PHASE_NAME);
    }
}
