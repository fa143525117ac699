package com.garletia.mule.runtime.plugin.manager;

/**
 * Unchecked; thrown for names that have no registered plugin.
 */
public class PluginNoRegisteredException extends RuntimeException {

  public PluginNoRegisteredException(String name) {
    super(String.format("Plugin '%s' is not registered", name));
  }
}
