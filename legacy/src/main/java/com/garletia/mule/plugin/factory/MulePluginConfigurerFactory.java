/*
 * Supplies a new MulePluginConfigurer bound to the given plugin on each call.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.MulePlugin;

public class MulePluginConfigurerFactory implements PluginConfigurerFactory {
    @Override
    public PluginConfigurer create(MulePlugin plugin) {
        return new MulePluginConfigurer(plugin);
    }
}
