// Stand-in for the maker's encryption library failure.
package org.mule.encryption.exception;

public class MuleEncryptionException extends Exception {

  public MuleEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
