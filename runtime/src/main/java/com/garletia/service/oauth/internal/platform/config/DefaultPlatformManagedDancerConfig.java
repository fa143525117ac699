package com.garletia.service.oauth.internal.platform.config;

import com.garletia.service.oauth.internal.platform.OCSClient;

import org.mule.runtime.oauth.api.OAuthService;
import org.mule.runtime.oauth.internal.config.OAuthDancerConfig;

/**
 * Settings of a platform-managed OAuth dancer: the connection it serves and the platform that holds its tokens.
 */
public class DefaultPlatformManagedDancerConfig extends OAuthDancerConfig {

  /**
   * Plain settings with no checks; each of these may be null until set.
   */
  private String platformUrl;
  private String organizationId;
  private String apiVersion;
  private String connectionUri;
  private OAuthService oauthService;
  /**
   * Starts as OCSClient.getFactory(), so it need not be set; the setter may replace it with
   * another factory.
   */
  private OCSClient.OCSClientFactory ocsClientFactory = OCSClient.getFactory();

  public String getPlatformUrl() {
    return platformUrl;
  }

  public void setPlatformUrl(String platformUrl) {
    this.platformUrl = platformUrl;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getConnectionUri() {
    return connectionUri;
  }

  public void setConnectionUri(String connectionUri) {
    this.connectionUri = connectionUri;
  }

  public OAuthService getOauthService() {
    return oauthService;
  }

  public void setOauthService(OAuthService oauthService) {
    this.oauthService = oauthService;
  }

  public OCSClient.OCSClientFactory getOcsClientFactory() {
    return ocsClientFactory;
  }

  public void setOcsClientFactory(OCSClient.OCSClientFactory ocsClientFactory) {
    this.ocsClientFactory = ocsClientFactory;
  }
}
