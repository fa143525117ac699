package com.garletia.mule.runtime.gw.notification;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;

/**
 * Every method has an empty default, so implementers override only the events they handle.
 */
public interface ApiContractsListener {

  /**
   * Triggered when the api contracts are required.
   *
   * @param api of the contracts required
   */
  default void onContractsRequired(Api api) {}

  /**
   * Triggered when the api contracts are not required.
   * 
   * @param api of the contracts not required now
   */
  default void onNoContractsRequired(Api api) {}

  default void onContractsLoaded(ApiKey apiKey) {}
}
