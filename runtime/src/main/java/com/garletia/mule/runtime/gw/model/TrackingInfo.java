/*
 * Tracking data for an API or policy. ApiTrackingInfo supplies real values and NoTrackingInfo
 * returns null, with isTracked and isFailedTracking telling the two apart.
 */
package com.garletia.mule.runtime.gw.model;

public interface TrackingInfo {

  Long getId();

  String getInstanceName();

  String getGroupId();

  String getAssetId();

  String getVersion();

  String getEnvironmentId();

  String getOrganizationId();

  String getEndpointType();

  String getApiEntityTag();

  String getContractsEntityTag();

  String getKeepAliveEntityTag();

  Integer getLegacyApiIdentifier();

  boolean isTracked();

  boolean isFailedTracking();

  String getExchangeAssetName();

  String getProductVersion();
}
