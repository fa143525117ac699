package com.garletia.mule.runtime.gw.autodiscovery;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import org.mule.runtime.core.api.construct.Flow;

/**
 * An API found in an application: its key, the flow serving it, and whether its base path is ignored when matching
 * resources.
 */
public class ApiDiscoveryMetadata {

  private final ApiKey apiKey;
  /**
   * Null when the autodiscovery's flow could not be found in the registry.
   */
  private final Flow flow;
  private final boolean ignoreBasePath;

  public ApiDiscoveryMetadata(ApiKey apiKey, Flow flow, boolean ignoreBasePath) {
    this.apiKey = apiKey;
    this.flow = flow;
    this.ignoreBasePath = ignoreBasePath;
  }

  public ApiKey getApiKey() {
    return apiKey;
  }

  public Flow getFlow() {
    return flow;
  }

  public boolean isIgnoreBasePath() {
    return ignoreBasePath;
  }
}
