/*
 * Contract for building a PluginDescriptor from a plugin folder, failing with
 * InvalidPluginException.
 */
package com.garletia.mule.plugin.factory;

import java.io.File;

public interface PluginDescriptorFactory {
    PluginDescriptor create(File pluginFolder) throws InvalidPluginException;
}
