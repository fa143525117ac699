/*
 * Unchecked exception for offline policy definitions that fail validation or cannot be read,
 * optionally carrying the underlying cause.
 */
package com.garletia.mule.runtime.gw.policies.serialization;

public class OfflinePolicyDeserializationException extends RuntimeException {
  
  private static final long serialVersionUID = 8361630067552058691L;

  public OfflinePolicyDeserializationException(final String message) {
    super(message);
  }

  public OfflinePolicyDeserializationException(final String message, final Exception exception) {
    super(message, exception);
  }
}
