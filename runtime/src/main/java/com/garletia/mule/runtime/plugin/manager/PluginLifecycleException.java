package com.garletia.mule.runtime.plugin.manager;

/**
 * Unchecked failure of a plugin lifecycle change.
 */
public class PluginLifecycleException extends RuntimeException {

  /**
   * Thrown when an enable or disable request cannot be carried out.
   */
  public PluginLifecycleException(String message) {
    super(message);
  }

  public PluginLifecycleException(String message, Throwable cause) {
    super(message, cause);
  }
}
