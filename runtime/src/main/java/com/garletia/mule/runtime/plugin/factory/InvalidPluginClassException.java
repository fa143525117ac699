package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

/**
 * Thrown when the class a descriptor names does not implement {@link MulePlugin}.
 */
public class InvalidPluginClassException extends RuntimeException {

  /**
   * The message names the offending class and the required interface.
   */
  public InvalidPluginClassException(String className) {
    super(String.format("Class '%s' does not implement %s", className, MulePlugin.class.getName()));
  }
}
