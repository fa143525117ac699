package com.garletia.mule.runtime.plugin.processor;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

/**
 * Hooks run by the plugin manager around each lifecycle phase of a plugin.
 */
public interface PluginProcessor {

  /**
   * MulePluginManager calls each hook just before the plugin's own method for that phase.
   */
  void initialisePlugin(ManagedMulePlugin managedPlugin);

  void startPlugin(ManagedMulePlugin managedPlugin);

  void stopPlugin(ManagedMulePlugin managedPlugin);

  void disposePlugin(ManagedMulePlugin managedPlugin);
}
