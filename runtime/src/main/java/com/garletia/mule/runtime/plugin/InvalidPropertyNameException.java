package com.garletia.mule.runtime.plugin;

/**
 * Thrown when a configure call names a property the plugin does not declare.
 */
public class InvalidPropertyNameException extends RuntimeException {

  public InvalidPropertyNameException(String propertyName) {
    // The unknown name is quoted in the message exactly as given.
    super(String.format("Invalid property name '%s'", propertyName));
  }
}
