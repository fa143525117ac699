package com.garletia.mule.runtime.plugin.factory;

import java.util.Map;

/**
 * Applies string properties to a plugin.
 */
public interface PluginConfigurer {

  /**
   * Takes property values as strings, keyed by property name.
   */
  void configure(Map<String, String> properties);
}
