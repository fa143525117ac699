/*
 * Creates the class loader for one plugin from its descriptor.
 */
package com.garletia.mule.plugin.classloader;

import com.garletia.mule.plugin.factory.PluginDescriptor;

public interface PluginClassLoaderFactory
{
	ClassLoader create(PluginDescriptor pluginDescriptor);
}
