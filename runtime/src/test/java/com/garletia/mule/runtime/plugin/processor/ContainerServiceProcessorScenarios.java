/*
 * Provides reusable lifecycle scenarios for processors that hand one container service to plugins.
 * The constructor mocks the service type, builds the processor from that mock through the caller's
 * factory, and mocks the plugin type. Each execute method wraps the plugin in a fresh
 * ManagedMulePlugin, drives the processor's lifecycle, and gives the mocks to the caller's Mockito
 * verification.
 */
package com.garletia.mule.runtime.plugin.processor;

import static org.mockito.Mockito.mock;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

public class ContainerServiceProcessorScenarios<ServiceType, PluginType extends MulePlugin>
{

    private final ArtifactClassLoader artifactClassLoader = mock(ArtifactClassLoader.class);
    private final ServerPluginDescriptor pluginDescriptor = mock(ServerPluginDescriptor.class);
    /**
     * Comes from the caller's factory, so the helper can exercise any AbstractPluginProcessor
     * subclass that is built from the mocked service.
     */
    private final AbstractPluginProcessor processor;
    private final ServiceType service;
    private final PluginType plugin;

    public ContainerServiceProcessorScenarios(Class<ServiceType> serviceType,
                                              Class<PluginType> pluginType,
                                              Function<ServiceType, AbstractPluginProcessor> pluginProcessorFactoryFunction)
    {
        service = mock(serviceType);
        // The service mock must exist before the factory runs, because the processor receives it
        // here and the initialise check compares against this same instance.
        processor = pluginProcessorFactoryFunction.apply(service);
        plugin = mock(pluginType);
    }

    public void executeInitializesDeploymentServicePlugin(BiConsumer<ServiceType, PluginType> verificationFunction)
            throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(pluginDescriptor, plugin, artifactClassLoader);
        processor.initialisePlugin(managedPlugin);
        verificationFunction.accept(service, plugin);
    }

    public void executeDisposesDeploymentServicePlugin(Consumer<PluginType> verificationFunction) throws Exception
    {
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(pluginDescriptor, plugin, artifactClassLoader);
        // Initialisation runs first, so disposal is tested after the service has been handed over;
        // since verify matches arguments, the caller can check a null-setting call even though an
        // earlier call passed the service.
        processor.initialisePlugin(managedPlugin);
        processor.disposePlugin(managedPlugin);
        verificationFunction.accept(plugin);
    }
}
