/*
 * Holds the tracking data of an API that has been tracked: ids, asset coordinates, organization
 * and environment, endpoint type and the entity tags. Values are set once in the constructor and
 * only read afterwards, and TrackingInfoFactory builds a new instance whenever a tag changes.
 */
package com.garletia.mule.runtime.gw.model;

/**
 * equals and hashCode are inherited from Object, so two instances holding the same values are not
 * equal unless they are the same object.
 */
public class ApiTrackingInfo implements TrackingInfo {

  private Long id;
  private String instanceName;
  private String exchangeAssetName;
  private String groupId;
  private String assetId;
  private String version;
  private String organizationId;
  private String environmentId;
  private String endpointType;
  private String apiEntityTag;
  private String contractsEntityTag;
  private String keepAliveEntityTag;
  private Integer legacyApiIdentifier;
  private String productVersion;

  /**
   * Parameter order differs from field order: legacyApiIdentifier comes before the three entity
   * tags, and exchangeAssetName and productVersion come last. Positional callers such as
   * TrackingInfoFactory must follow this list.
   */
  public ApiTrackingInfo(Long id, String instanceName, String groupId, String assetId, String version, String organizationId,
      String environmentId, String endpointType, Integer legacyApiIdentifier, String apiEntityTag,
      String contractsEntityTag, String keepAliveEntityTag, String exchangeAssetName, String productVersion) {
    this.id = id;
    this.instanceName = instanceName;
    this.exchangeAssetName = exchangeAssetName;
    this.groupId = groupId;
    this.assetId = assetId;
    this.version = version;
    this.organizationId = organizationId;
    this.environmentId = environmentId;
    this.endpointType = endpointType;
    this.legacyApiIdentifier = legacyApiIdentifier;
    this.apiEntityTag = apiEntityTag;
    this.contractsEntityTag = contractsEntityTag;
    this.keepAliveEntityTag = keepAliveEntityTag;
    this.productVersion = productVersion;
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  public String getInstanceName() {
    return instanceName;
  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  @Override
  public String getAssetId() {
    return assetId;
  }

  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getOrganizationId() {
    return organizationId;
  }

  @Override
  public String getEnvironmentId() {
    return environmentId;
  }

  @Override
  public String getEndpointType() {
    return endpointType;
  }

  @Override
  public String getApiEntityTag() {
    return apiEntityTag;
  }

  @Override
  public String getContractsEntityTag() {
    return contractsEntityTag;
  }

  @Override
  public String getKeepAliveEntityTag() {
    return keepAliveEntityTag;
  }

  @Override
  public Integer getLegacyApiIdentifier() {
    return legacyApiIdentifier;
  }

  @Override
  public boolean isTracked() {
    // Always tracked and never failed, which is how callers tell it apart from NoTrackingInfo.
    return true;
  }

  @Override
  public boolean isFailedTracking() {
    return false;
  }

  @Override
  public String getExchangeAssetName() {
    return exchangeAssetName;
  }

  @Override
  public String getProductVersion() {
    return productVersion;
  }
}
