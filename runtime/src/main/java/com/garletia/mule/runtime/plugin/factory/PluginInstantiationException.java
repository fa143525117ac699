package com.garletia.mule.runtime.plugin.factory;

/**
 * Thrown when a plugin or its class loader cannot be created.
 */
public class PluginInstantiationException extends RuntimeException {

  /**
   * Unchecked; MulePluginManagerFactory catches it and skips that plugin.
   */
  public PluginInstantiationException(String message, Throwable cause) {
    super(message, cause);
  }
}
