package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

/**
 * Each configurer it returns is bound to a single plugin.
 */
public interface PluginConfigurerFactory {

  PluginConfigurer create(MulePlugin plugin);
}
