/*
 * Supplies the list of plugin descriptors found by a discovery strategy.
 */
package com.garletia.mule.plugin.discoverer;

import com.garletia.mule.plugin.factory.PluginDescriptor;

import java.util.List;

public interface PluginDiscoverer
{
	List<PluginDescriptor> discover();
}
