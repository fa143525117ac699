package com.garletia.mule.runtime.gw.api.construction;

/**
 * Builds an instance of T.
 */
public interface Builder<T> {

  /**
   * Contract.Builder and Client.Builder do not implement this interface.
   */
  T build();
}
