package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

/**
 * Creates a new discoverer for every call; nothing is cached.
 */
public class MulePluginPropertyDiscovererFactory implements PluginPropertyDiscovererFactory {

  @Override
  public PluginPropertyDiscoverer create(MulePlugin plugin) {
    return new MulePluginPropertyDiscoverer(plugin);
  }
}
