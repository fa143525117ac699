package com.garletia.mule.plugin.manager;

import com.garletia.mule.plugin.ManagedMulePlugin;

import java.util.Collection;

import org.mule.api.lifecycle.Lifecycle;

/**
 * Name-keyed registry of plugins that also follows the Mule lifecycle of initialise, start, stop
 * and dispose.
 */
public interface PluginManager extends Lifecycle
{

    /**
     * Registers a new plugin
     *
     * @param plugin the new plugin to register
     * @throws PluginAlreadyRegisteredException if there is previously registered plugin with the given name
     */
    void registerPlugin(ManagedMulePlugin plugin) throws PluginAlreadyRegisteredException;

    /**
     * Un-register a plugin.
     *
     * @param name The plugin name
     * @throws PluginNoRegisteredException if there is no registered plugin matching the given name
     */
    void unregisterPlugin(String name) throws PluginNoRegisteredException;

    /**
     * Retrieves the collection of registered plugins
     *
     * @return a collection with all the registered plugins
     */
    Collection<ManagedMulePlugin> registeredPlugins();

    /**
     * Retrieves a registered plugin using its name
     *
     * @param name the name of the plugin to lookup
     * @return the registered plugin with the given name or null if none was found
     */
    ManagedMulePlugin findRegisteredPlugin(String name);


    /**
     * Disables a registered plugin
     *
     * @param pluginName the name of the plugin to disable
     * @throws PluginNoRegisteredException in case that there is no registered plugin matching the given name
     * @throws PluginLifecycleException    in case that there is an error during the disabling process
     */
    void disablePlugin(String pluginName) throws PluginNoRegisteredException, PluginLifecycleException;

    /**
     * Enables a plugin that was disable previously using the following
     * {@link #disablePlugin(String)}
     *
     * @param pluginName the name of the plugin to enable
     * @throws PluginNoRegisteredException in case that there is no registered plugin matching the given name
     * @throws PluginLifecycleException    in case that there is an error during the enabling process
     */
    void enablePlugin(String pluginName) throws PluginNoRegisteredException, PluginLifecycleException;
}
