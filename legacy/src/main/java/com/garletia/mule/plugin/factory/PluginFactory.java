/*
 * Contract for turning a PluginDescriptor into a ready ManagedMulePlugin.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.ManagedMulePlugin;

public interface PluginFactory {
    ManagedMulePlugin create(PluginDescriptor descriptor);
}
