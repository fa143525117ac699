package com.garletia.mule.runtime.gw.api.exception;

/**
 * A contract update that cannot be applied, such as one holding a null contract.
 */
public class ContractInconsistencyException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so it passes through update code that declares no exceptions.
   */
  public ContractInconsistencyException(String message) {
    super(message);
  }
}
