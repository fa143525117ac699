package com.garletia.mule.runtime.plugin;

/**
 * Unchecked wrapper for a property value that cannot be applied, keeping the underlying cause.
 */
public class InvalidPropertyValueException extends RuntimeException {

  public InvalidPropertyValueException(String propertyName, Throwable e) {
    // The cause is kept so the reason the value failed stays visible.
    super(String.format("Invalid value for property '%s'", propertyName), e);
  }
}
