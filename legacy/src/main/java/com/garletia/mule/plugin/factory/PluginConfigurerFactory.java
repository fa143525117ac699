/*
 * Contract for creating a PluginConfigurer bound to one given plugin.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.MulePlugin;

public interface PluginConfigurerFactory {
    PluginConfigurer create(MulePlugin plugin);
}
