/*
 * Builds a new MulePluginManager on each create call from discovered plugin descriptors. It
 * attaches the configured listeners, then the processor, before registering the plugins, so
 * listeners hear about every discovered plugin. Each descriptor is turned into a managed plugin by
 * the plugin factory and registered in discovery order.
 */
package com.garletia.mule.plugin.manager;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.discoverer.PluginDiscoverer;
import com.garletia.mule.plugin.factory.PluginDescriptor;
import com.garletia.mule.plugin.factory.PluginFactory;
import com.garletia.mule.plugin.processor.PluginProcessor;

import java.util.LinkedList;
import java.util.List;

public class MulePluginManagerFactory implements PluginManagerFactory
{

    private final PluginDiscoverer pluginDiscoverer;
    private final PluginFactory pluginFactory;
    /**
     * May be left null; the manager tolerates a null processor.
     */
    private PluginProcessor pluginProcessor;
    private final List<PluginRegistrationListener> registrationListeners = new LinkedList<>();

    public MulePluginManagerFactory(PluginDiscoverer pluginDiscoverer, PluginFactory pluginFactory)
    {
        this.pluginDiscoverer = pluginDiscoverer;
        this.pluginFactory = pluginFactory;
    }

    @Override
    public MulePluginManager create()
    {
        MulePluginManager pluginManager = new MulePluginManager();

        // Listeners must be attached before the registration loop or they would miss the
        // discovered plugins.
        registerPluginNotificationListeners(pluginManager, registrationListeners);
        pluginManager.setPluginProcessor(pluginProcessor);
        List<PluginDescriptor> discover = pluginDiscoverer.discover();
        for (PluginDescriptor descriptor : discover)
        {
            ManagedMulePlugin plugin = pluginFactory.create(descriptor);
            // Two descriptors yielding the same name make this throw
            // PluginAlreadyRegisteredException, which propagates out of create.
            pluginManager.registerPlugin(plugin);
        }
        return pluginManager;
    }

    private void registerPluginNotificationListeners(MulePluginManager pluginManager, List<PluginRegistrationListener> registrationListeners)
    {
        for (PluginRegistrationListener listener : registrationListeners)
        {
            pluginManager.addPluginRegistrationListener(listener);
        }
    }

    public void setPluginProcessor(PluginProcessor pluginProcessor)
    {
        this.pluginProcessor = pluginProcessor;
    }

    public void addPluginRegistrationListener(PluginRegistrationListener listener)
    {
        // Only affects managers created after this call, since create copies listeners one by one.
        this.registrationListeners.add(listener);
    }
}
