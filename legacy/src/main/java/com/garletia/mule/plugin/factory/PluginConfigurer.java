/*
 * Contract for applying a map of named string values to a plugin.
 */
package com.garletia.mule.plugin.factory;

import java.util.Map;

public interface PluginConfigurer {
    void configure(Map<String,String> properties);
}
