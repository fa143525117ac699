/*
 * Builds a new tracking value with changed contracts or keep-alive tags and leaves the input
 * unchanged. Each single-tag method keeps the other tag from the input.
 */
package com.garletia.mule.runtime.gw.model;

public class TrackingInfoFactory {

  public TrackingInfo updateContractsTag(final TrackingInfo trackingInfo, final String contractsEntityTag) {
    return updateTags(trackingInfo, contractsEntityTag, trackingInfo.getKeepAliveEntityTag());
  }

  public TrackingInfo updateKeepAliveTag(final TrackingInfo trackingInfo, final String keepAliveTag) {
    return updateTags(trackingInfo, trackingInfo.getContractsEntityTag(), keepAliveTag);
  }

  public TrackingInfo updateTags(final TrackingInfo trackingInfo, final String contractsEntityTag, final String keepAliveTag) {
    // Only tracked values carry tags, so every other field is copied into a new ApiTrackingInfo
    // together with the given tags.
    if (trackingInfo.isTracked()) {
      return new ApiTrackingInfo(trackingInfo.getId(), trackingInfo.getInstanceName(), trackingInfo.getGroupId(),
                                 trackingInfo.getAssetId(), trackingInfo.getVersion(), trackingInfo.getOrganizationId(),
                                 trackingInfo.getEnvironmentId(), trackingInfo.getEndpointType(),
                                 trackingInfo.getLegacyApiIdentifier(), trackingInfo.getApiEntityTag(), contractsEntityTag,
                                 keepAliveTag, trackingInfo.getExchangeAssetName(), trackingInfo.getProductVersion());
    } else {
      // Untracked input ignores both tags and returns a fresh NoTrackingInfo with the same failure
      // flag.
      return trackingInfo.isFailedTracking() ? NoTrackingInfo.trackingFailed() : NoTrackingInfo.untracked();
    }
  }
}
