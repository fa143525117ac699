/*
 * Contract for creating a PluginPropertyDiscoverer bound to one given plugin.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.MulePlugin;

public interface PluginPropertyDiscovererFactory {
    PluginPropertyDiscoverer create(MulePlugin plugin);
}
