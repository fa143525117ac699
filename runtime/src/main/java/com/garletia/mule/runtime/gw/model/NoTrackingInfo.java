/*
 * Represents an API or policy definition with no tracking data, in one of two states: not yet
 * tracked, or tracking failed. Every data getter returns null and isTracked is false. Equality and
 * hash depend only on the failure flag.
 */
package com.garletia.mule.runtime.gw.model;

/**
 * Indicates that an Api or PolicyDefinition is not being tracked (err... yet?)
 */
public class NoTrackingInfo implements TrackingInfo {

  /**
   * Indicates if the request to track the api failed or not
   */
  private boolean trackingFailed;


  /**
   * Private, so instances come only from untracked and trackingFailed.
   */
  private NoTrackingInfo(boolean trackingFailed) {
    this.trackingFailed = trackingFailed;
  }

  public static NoTrackingInfo untracked() {
    return new NoTrackingInfo(false);
  }

  public static NoTrackingInfo trackingFailed() {
    return new NoTrackingInfo(true);
  }

  @Override
  public Long getId() {
    return null;
  }

  @Override
  public String getInstanceName() {
    return null;
  }

  @Override
  public String getGroupId() {
    return null;
  }

  @Override
  public String getAssetId() {
    return null;
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public String getOrganizationId() {
    return null;
  }

  @Override
  public String getEnvironmentId() {
    return null;
  }

  @Override
  public String getEndpointType() {
    return null;
  }

  @Override
  public Integer getLegacyApiIdentifier() {
    return null;
  }

  @Override
  public String getApiEntityTag() {
    return null;
  }

  @Override
  public String getContractsEntityTag() {
    return null;
  }

  @Override
  public String getKeepAliveEntityTag() {
    return null;
  }

  @Override
  public boolean isTracked() {
    return false;
  }

  @Override
  public boolean isFailedTracking() {
    return trackingFailed;
  }

  @Override
  public String getExchangeAssetName() {
    return null;
  }

  @Override
  public String getProductVersion() {
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NoTrackingInfo that = (NoTrackingInfo) o;
    // Any two instances with the same flag are equal, so a fresh untracked() equals the initial
    // value an Api starts with.
    return trackingFailed == that.trackingFailed;
  }

  @Override
  public int hashCode() {
    // Hash is 1 for failed and 0 for untracked, which is consistent with equals.
    return trackingFailed ? 1 : 0;
  }
}
