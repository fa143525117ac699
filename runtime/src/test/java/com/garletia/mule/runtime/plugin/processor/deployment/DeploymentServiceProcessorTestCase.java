/*
 * Runs the shared container-service scenarios against DeploymentServiceAwareProcessor. The
 * scenarios mock a DeploymentService and hand it to the processor through the factory lambda.
 * Initialisation must call setDeploymentService with that mock, and disposal must call it with
 * null.
 */
package com.garletia.mule.runtime.plugin.processor.deployment;

import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.processor.ContainerServiceProcessorScenarios;

import org.junit.Test;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class DeploymentServiceProcessorTestCase extends AbstractMuleTestCase
{

    private ContainerServiceProcessorScenarios<DeploymentService, DeploymentServiceAwarePlugin> scenarios = new ContainerServiceProcessorScenarios<>(DeploymentService.class,
                                                                                                                                                    DeploymentServiceAwarePlugin.class,
                                                                                                                                                    service -> new DeploymentServiceAwareProcessor(
                                                                                                                                                            (DeploymentService) service));

    @Test
    public void initializesDeploymentServicePlugin() throws Exception
    {
        // The verification receives the same service mock the processor was built with, so this
        // checks that the handed-over service is that exact instance.
        scenarios.executeInitializesDeploymentServicePlugin((service, plugin) -> verify(plugin).setDeploymentService(service));
    }

    @Test
    public void disposesDeploymentServicePlugin() throws Exception
    {
        // Disposal runs after initialisation, so the plugin has already received the service; this
        // checks only that null was passed as well.
        scenarios.executeDisposesDeploymentServicePlugin(plugin -> verify(plugin).setDeploymentService(null));
    }

    /**
     * Lets one mock act as both the managed plugin and the DeploymentServiceAware target of the
     * setter.
     */
    public interface DeploymentServiceAwarePlugin extends MulePlugin, DeploymentServiceAware
    {

    }

}
