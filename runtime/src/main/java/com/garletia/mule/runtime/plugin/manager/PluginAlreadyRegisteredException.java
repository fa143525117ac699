package com.garletia.mule.runtime.plugin.manager;

/**
 * Unchecked; thrown by registerPlugin when the name is already taken.
 */
public class PluginAlreadyRegisteredException extends RuntimeException {

  public PluginAlreadyRegisteredException(String name) {
    super(String.format("Plugin '%s' is already registered", name));
  }
}
