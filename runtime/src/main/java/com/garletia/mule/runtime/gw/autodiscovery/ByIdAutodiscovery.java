package com.garletia.mule.runtime.gw.autodiscovery;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery;

/**
 * An autodiscovery that names the platform API by its id.
 */
public class ByIdAutodiscovery implements Autodiscovery {

  /**
   * Boxed, so an id that was never set stays null.
   */
  private Long id;
  private String flowRef;
  private boolean ignoreBasePath;

  public void setId(Long id) {
    this.id = id;
  }

  public void setFlowRef(String flowRef) {
    this.flowRef = flowRef;
  }

  public void setIgnoreBasePath(boolean ignoreBasePath) {
    this.ignoreBasePath = ignoreBasePath;
  }

  @Override
  public ApiKey getApiKey() {
    // A fresh key on each call; keys for the same id are equal.
    return new ApiKey(id);
  }

  @Override
  public String getFlowRef() {
    return flowRef;
  }

  @Override
  public boolean isIgnoreBasePath() {
    return ignoreBasePath;
  }
}
