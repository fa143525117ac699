package com.garletia.mule.runtime.plugin.factory;

import java.util.List;

/**
 * Lists the configurable properties of a plugin.
 */
public interface PluginPropertyDiscoverer {

  List<PluginPropertyDescriptor> discoverProperties();
}
