package com.garletia.mule.runtime.gw.model.hdp;

/**
 * Thrown when an API Registry is handled and something goes wrong, such as invalid file parsing or malformed contents
 */
public class ApiRegistryException extends RuntimeException {

  /**
   * Unchecked, so parse failures reach callers without needing throws clauses.
   */
  public ApiRegistryException(Throwable cause) {
    super(cause);
  }
}
