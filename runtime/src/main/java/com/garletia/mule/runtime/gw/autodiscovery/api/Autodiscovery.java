package com.garletia.mule.runtime.gw.autodiscovery.api;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

/**
 * An application's API autodiscovery: the platform API it implements and the flow that serves it. Each one is an
 * object of the application's registry.
 */
public interface Autodiscovery {

  ApiKey getApiKey();

  /**
   * The name of the flow serving the API; null when the application has a single flow, which serves it.
   */
  String getFlowRef();

  /**
   * True when the API's base path is left out of resource matching.
   */
  boolean isIgnoreBasePath();
}
