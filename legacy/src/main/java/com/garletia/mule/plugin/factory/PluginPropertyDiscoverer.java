/*
 * Contract for listing descriptors of the properties a plugin exposes.
 */
package com.garletia.mule.plugin.factory;

import java.util.List;

public interface PluginPropertyDiscoverer {
    List<PluginPropertyDescriptor> discoverProperties();
}
