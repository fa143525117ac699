/*
 * Runs the shared container-service scenarios against CoreExtensionsAwareProcessor, which receives
 * a list as its service. Initialising must pass that exact list to the plugin's setCoreExtensions,
 * and disposing must call setCoreExtensions with null.
 */
package com.garletia.mule.runtime.plugin.processor.coreextension;

import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.processor.ContainerServiceProcessorScenarios;

import java.util.List;

import org.junit.Test;
import org.mule.runtime.container.api.CoreExtensionsAware;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class CoreExtensionAwareProcessorTestCase extends AbstractMuleTestCase
{

    /**
     * The scenarios mock List as the service type, and the factory lambda passes that mock to the
     * processor under test.
     */
    private ContainerServiceProcessorScenarios<List, CoreExtensionsAwarePlugin> scenarios = new ContainerServiceProcessorScenarios<>(List.class, CoreExtensionsAwarePlugin.class,
                                                                                                                                      service -> new CoreExtensionsAwareProcessor(service));

    @Test
    public void initializesDeploymentServicePlugin() throws Exception
    {
        scenarios.executeInitializesDeploymentServicePlugin((service, plugin) -> verify(plugin).setCoreExtensions(service));
    }

    @Test
    public void disposesDeploymentServicePlugin() throws Exception
    {
        scenarios.executeDisposesDeploymentServicePlugin(plugin -> verify(plugin).setCoreExtensions(null));
    }

    /**
     * Combines the plugin and aware interfaces so a single mock can be both the managed plugin and
     * the receiver of setCoreExtensions.
     */
    public interface CoreExtensionsAwarePlugin extends MulePlugin, CoreExtensionsAware
    {

    }

}
