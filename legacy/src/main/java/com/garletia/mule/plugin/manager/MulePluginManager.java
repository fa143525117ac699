/*
 * Keeps plugins in a map keyed by plugin name and drives their Mule lifecycle (initialise, start,
 * stop, dispose), plus enabling and disabling single plugins by name. Each lifecycle step calls
 * the optional PluginProcessor first and then the plugin's own method, so a processor failure
 * skips the plugin's own call for that plugin. Failures in initialise or start unregister the
 * plugin. Failures in stop or dispose are only logged. Registration listeners are told about each
 * new plugin and cannot abort registration. Both the whole-manager loops and the per-plugin enable
 * and disable calls go through the same private startPlugin and stopPlugin helpers.
 */
package com.garletia.mule.plugin.manager;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.processor.PluginProcessor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;

public class MulePluginManager implements PluginManager
{

    protected static final Log logger = LogFactory.getLog(MulePluginManager.class);

    /**
     * Name-to-plugin registry; names are unique because registerPlugin rejects a name already
     * present.
     */
    private Map<String, ManagedMulePlugin> plugins = new HashMap<String, ManagedMulePlugin>();
    /**
     * May stay null; every lifecycle step checks it before use, so the manager then calls only the
     * plugins' own methods.
     */
    private PluginProcessor pluginProcessor;
    /**
     * Called in the order added, once per successful registration.
     */
    private List<PluginRegistrationListener> listeners = new LinkedList<PluginRegistrationListener>();

    @Override
    public void registerPlugin(ManagedMulePlugin plugin) throws PluginAlreadyRegisteredException
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuilder("Registering plugin: ").append(plugin.getName()).toString());
        }

        // The duplicate check runs before the put, so the first plugin under a name is kept and
        // listeners hear nothing about the rejected one.
        if (this.plugins.containsKey(plugin.getName()))
        {
            throw new PluginAlreadyRegisteredException(plugin.getName());
        }
        this.plugins.put(plugin.getName(), plugin);
        notifyPluginRegistering(plugin);
    }

    private void notifyPluginRegistering(ManagedMulePlugin plugin)
    {
        // Each listener's exception is swallowed so one failing listener neither blocks later
        // listeners nor undoes the registration already done.
        for (PluginRegistrationListener listener : this.listeners)
        {
            try
            {
                listener.onPluginRegistered(plugin);
            }
            catch (Exception e)
            {
                // safely ignore listener exception
            }
        }
    }

    @Override
    public void unregisterPlugin(String name)
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuilder("Unregistering plugin: ").append(name).toString());
        }

        ManagedMulePlugin managedPlugin = this.plugins.get(name);
        if (managedPlugin == null)
        {
            throw new PluginNoRegisteredException(name);
        }
        // Only the map entry is removed; no lifecycle method of the plugin or processor is called
        // here.
        this.plugins.remove(name);
    }

    @Override
    public Collection<ManagedMulePlugin> registeredPlugins()
    {
        // Copying into a new map gives callers a snapshot, so iterating it while plugins are
        // unregistered (as initialise and start do) cannot disturb the live map.
        return new HashMap<String, ManagedMulePlugin>(plugins).values();
    }

    @Override
    public ManagedMulePlugin findRegisteredPlugin(String name)
    {
        return this.plugins.get(name);
    }

    @Override
    public void disablePlugin(String name)
    {

        ManagedMulePlugin managedPlugin = this.plugins.get(name);
        if (managedPlugin == null)
        {
            throw new PluginNoRegisteredException(name);
        }

        // Example: disabling "a" twice gives PluginLifecycleException on the second call, with no
        // stop attempted.
        if (!managedPlugin.isEnabled())
        {
            throw new PluginLifecycleException((String.format("Plugin '%s' is already disabled", name)));
        }
        // The plugin is stopped before the flag is cleared; stopPlugin logs and swallows its own
        // errors, so the flag is still set to false.
        stopPlugin(managedPlugin);
        managedPlugin.setEnabled(false);
    }

    @Override
    public void enablePlugin(String name)
    {

        ManagedMulePlugin managedPlugin = this.plugins.get(name);
        if (managedPlugin == null)
        {
            throw new PluginNoRegisteredException(name);
        }

        if (managedPlugin.isEnabled())
        {
            throw new PluginLifecycleException(String.format("Plugin '%s' is already enabled", name));
        }

        // Checked after the enabled check: a disabled plugin that is also disabled on the
        // environment fails here and stays disabled.
        if (managedPlugin.getPlugin().isDisabledOnEnvironment())
        {
            throw new PluginLifecycleException(String.format("Plugin '%s' cannot be enabled on current environment", name));
        }

        startPlugin(managedPlugin);
        managedPlugin.setEnabled(true);
    }

    @Override
    public void dispose()
    {
        // Iterates the live map; nothing in this loop unregisters, and a failure for one plugin is
        // logged so the rest are still disposed.
        for (ManagedMulePlugin plugin : this.plugins.values())
        {
            try
            {
                if (pluginProcessor != null)
                {
                    pluginProcessor.disposePlugin(plugin);
                }
                plugin.getPlugin().dispose();
            }
            catch (Exception e)
            {
                // safely ignore lifecycle exception when disposing
                logger.warn(String.format("Error disposing plugin '%s'", plugin.getName()), e);
            }
        }
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // Uses the snapshot because a failing plugin is unregistered inside the loop, which would
        // otherwise modify the map being iterated.
        for (ManagedMulePlugin plugin : registeredPlugins())
        {
            try
            {
                if (pluginProcessor != null)
                {
                    pluginProcessor.initialisePlugin(plugin);
                }
                plugin.getPlugin().initialise();
            }
            catch (Exception e)
            {
                logger.warn(String.format("Cannot initialise plugin '%s'. Plugin will be unregistered", plugin.getName()), e);
                unregisterPlugin(plugin.getName());
            }
        }
    }

    @Override
    public void start() throws MuleException
    {
        for (ManagedMulePlugin managedPlugin : registeredPlugins())
        {
            // Both conditions must hold: a plugin that is enabled but disabled on the environment
            // is skipped, not started.
            if (managedPlugin.isEnabled() && !managedPlugin.getPlugin().isDisabledOnEnvironment())
            {
                startPlugin(managedPlugin);
            }
        }
    }

    private void startPlugin(ManagedMulePlugin plugin)
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuilder("Starting plugin: ").append(plugin.getName()).toString());
        }

        try
        {
            if (pluginProcessor != null)
            {
                pluginProcessor.startPlugin(plugin);
            }
            plugin.getPlugin().start();
        }
        catch (Exception e)
        {
            // A start failure removes the plugin from the registry.
            logger.warn(String.format("Cannot start plugin '%s'. Plugin will be unregistered", plugin.getName()), e);
            unregisterPlugin(plugin.getName());
        }
    }

    @Override
    public void stop() throws MuleException
    {
        // Only enabled plugins are stopped.
        for (ManagedMulePlugin plugin : this.plugins.values())
        {
            if (plugin.isEnabled())
            {
                stopPlugin(plugin);
            }
        }
    }

    private void stopPlugin(ManagedMulePlugin plugin)
    {
        if (logger.isInfoEnabled())
        {
            logger.info(new StringBuilder("Stopping plugin: ").append(plugin.getName()).toString());
        }

        try
        {
            if (pluginProcessor != null)
            {
                pluginProcessor.stopPlugin(plugin);
            }
            plugin.getPlugin().stop();
        }
        catch (Exception e)
        {
            // safely ignore lifecycle exception when stopping
            logger.warn(String.format("Error stopping plugin '%s'", plugin.getName()), e);
        }
    }

    public void setPluginProcessor(PluginProcessor pluginProcessor)
    {
        this.pluginProcessor = pluginProcessor;
    }

    public void addPluginRegistrationListener(PluginRegistrationListener listener)
    {
        this.listeners.add(listener);
    }
}
