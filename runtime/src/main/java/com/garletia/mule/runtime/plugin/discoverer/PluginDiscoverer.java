package com.garletia.mule.runtime.plugin.discoverer;

import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import java.util.List;

/**
 * Finds the descriptors of the available plugins.
 */
public interface PluginDiscoverer {

  /**
   * MulePluginManagerFactory calls this once per manager it builds.
   */
  List<ServerPluginDescriptor> discover();
}
