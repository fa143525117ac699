/*
 * Supplies a new MulePluginPropertyDiscoverer bound to the given plugin on each call.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.MulePlugin;

public class MulePluginPropertyDiscovererFactory implements PluginPropertyDiscovererFactory {
    @Override
    public PluginPropertyDiscoverer create(MulePlugin plugin) {
        return new MulePluginPropertyDiscoverer(plugin);
    }
}
