package com.garletia.mule.runtime.gw.api.client;

/**
 * A client application could not be given: the status tells why (the platform's status code, 400 for a lookup
 * that is turned off, 500 for an unexpected failure).
 */
public class ClientsRepositoryException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int status;

  public ClientsRepositoryException(String message, int status) {
    super(message);
    this.status = status;
  }

  public int getStatus() {
    return status;
  }

  @Override
  public String toString() {
    // A message "Client not found" with status 404 gives "Client not found (404).".
    return String.format("%s (%s).", getMessage(), status);
  }
}
