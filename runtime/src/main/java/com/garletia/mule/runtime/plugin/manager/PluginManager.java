package com.garletia.mule.runtime.plugin.manager;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

import java.util.Collection;

import org.mule.runtime.api.lifecycle.Lifecycle;

/**
 * Registers plugins by name and drives their lifecycle.
 */
public interface PluginManager extends Lifecycle {

  void registerPlugin(ManagedMulePlugin plugin) throws PluginAlreadyRegisteredException;

  void unregisterPlugin(String name) throws PluginNoRegisteredException;

  Collection<ManagedMulePlugin> registeredPlugins();

  /**
   * In MulePluginManager this returns null for an unknown name.
   */
  ManagedMulePlugin findRegisteredPlugin(String name);

  /**
   * In MulePluginManager, enable and disable throw for unknown names or for a plugin already in
   * the requested state.
   */
  void enablePlugin(String name);

  void disablePlugin(String name);
}
