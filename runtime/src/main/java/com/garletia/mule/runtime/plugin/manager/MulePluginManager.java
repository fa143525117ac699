package com.garletia.mule.runtime.plugin.manager;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.PluginProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps plugins by name, in registration order, and applies each lifecycle phase to them through the plugin processor.
 * A failing initialise or start unregisters the plugin; failing stop and dispose are only logged.
 */
public class MulePluginManager implements PluginManager {

  private static final Logger logger = LoggerFactory.getLogger(MulePluginManager.class);

  /**
   * Insertion order makes every lifecycle phase visit plugins in registration order. Names are
   * unique keys.
   */
  private final Map<String, ManagedMulePlugin> plugins = new LinkedHashMap<>();
  private PluginProcessor pluginProcessor;

  @Override
  public void registerPlugin(ManagedMulePlugin plugin) throws PluginAlreadyRegisteredException {
    logger.info("Registering plugin: {}", plugin.getName());
    // A duplicate name is rejected and the first registration is kept.
    if (plugins.containsKey(plugin.getName())) {
      throw new PluginAlreadyRegisteredException(plugin.getName());
    }
    plugins.put(plugin.getName(), plugin);
  }

  @Override
  public void unregisterPlugin(String name) throws PluginNoRegisteredException {
    logger.info("Unregistering plugin: {}", name);
    if (plugins.remove(name) == null) {
      throw new PluginNoRegisteredException(name);
    }
  }

  /**
   * A copy, so callers can loop over it while failing plugins are unregistered.
   */
  @Override
  public Collection<ManagedMulePlugin> registeredPlugins() {
    return new ArrayList<>(plugins.values());
  }

  @Override
  public ManagedMulePlugin findRegisteredPlugin(String name) {
    return plugins.get(name);
  }

  @Override
  public void disablePlugin(String name) {
    ManagedMulePlugin managedPlugin = getRegisteredPlugin(name);
    // Stops first, then clears the flag. A failing stop is only logged, so the plugin still ends
    // disabled.
    if (!managedPlugin.isEnabled()) {
      throw new PluginLifecycleException(String.format("Plugin '%s' is already disabled", name));
    }
    stopPlugin(managedPlugin);
    managedPlugin.setEnabled(false);
  }

  @Override
  public void enablePlugin(String name) {
    ManagedMulePlugin managedPlugin = getRegisteredPlugin(name);
    if (managedPlugin.isEnabled()) {
      throw new PluginLifecycleException(String.format("Plugin '%s' is already enabled", name));
    }
    // Checked before starting, so a plugin disabled on this environment is never started here.
    if (managedPlugin.getPlugin().isDisabledOnEnvironment()) {
      throw new PluginLifecycleException(String.format("Plugin '%s' cannot be enabled on current environment", name));
    }
    // startPlugin does not throw; a failed start unregisters the plugin instead.
    startPlugin(managedPlugin);
    managedPlugin.setEnabled(true);
  }

  private ManagedMulePlugin getRegisteredPlugin(String name) {
    ManagedMulePlugin managedPlugin = plugins.get(name);
    if (managedPlugin == null) {
      throw new PluginNoRegisteredException(name);
    }
    return managedPlugin;
  }

  @Override
  public void initialise() {
    // Loops over a copy because a failing plugin is removed from the map during the loop.
    for (ManagedMulePlugin plugin : registeredPlugins()) {
      try {
        // The processor runs before the plugin's own initialise, so aware plugins already hold
        // their services.
        if (pluginProcessor != null) {
          pluginProcessor.initialisePlugin(plugin);
        }
        plugin.getPlugin().initialise();
      } catch (Exception e) {
        logger.warn(String.format("Cannot initialise plugin '%s'. Plugin will be unregistered", plugin.getName()), e);
        unregisterPlugin(plugin.getName());
      }
    }
  }

  @Override
  public void start() {
    for (ManagedMulePlugin managedPlugin : registeredPlugins()) {
      // Every registered plugin was initialised, but only enabled ones allowed on this environment
      // are started.
      if (managedPlugin.isEnabled() && !managedPlugin.getPlugin().isDisabledOnEnvironment()) {
        startPlugin(managedPlugin);
      }
    }
  }

  private void startPlugin(ManagedMulePlugin plugin) {
    logger.info("Starting plugin: {}", plugin.getName());
    try {
      if (pluginProcessor != null) {
        pluginProcessor.startPlugin(plugin);
      }
      plugin.getPlugin().start();
    } catch (Exception e) {
      logger.warn(String.format("Cannot start plugin '%s'. Plugin will be unregistered", plugin.getName()), e);
      unregisterPlugin(plugin.getName());
    }
  }

  @Override
  public void stop() {
    for (ManagedMulePlugin plugin : registeredPlugins()) {
      if (plugin.isEnabled()) {
        stopPlugin(plugin);
      }
    }
  }

  private void stopPlugin(ManagedMulePlugin plugin) {
    logger.info("Stopping plugin: {}", plugin.getName());
    try {
      // Processor then plugin, the same order as start; stop does not reverse it.
      if (pluginProcessor != null) {
        pluginProcessor.stopPlugin(plugin);
      }
      plugin.getPlugin().stop();
    } catch (Exception e) {
      logger.warn(String.format("Error stopping plugin '%s'", plugin.getName()), e);
    }
  }

  @Override
  public void dispose() {
    // Disposes every registered plugin, enabled or not. A failure is logged, the plugin stays
    // registered and the rest continue.
    for (ManagedMulePlugin plugin : registeredPlugins()) {
      try {
        if (pluginProcessor != null) {
          pluginProcessor.disposePlugin(plugin);
        }
        plugin.getPlugin().dispose();
      } catch (Exception e) {
        logger.warn(String.format("Error disposing plugin '%s'", plugin.getName()), e);
      }
    }
  }

  /**
   * May stay null, in which case every lifecycle step calls only the plugin itself.
   */
  public void setPluginProcessor(PluginProcessor pluginProcessor) {
    this.pluginProcessor = pluginProcessor;
  }
}
