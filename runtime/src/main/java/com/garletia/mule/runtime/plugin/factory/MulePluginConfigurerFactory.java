package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

/**
 * Creates a new configurer for every call; nothing is cached.
 */
public class MulePluginConfigurerFactory implements PluginConfigurerFactory {

  @Override
  public PluginConfigurer create(MulePlugin plugin) {
    return new MulePluginConfigurer(plugin);
  }
}
