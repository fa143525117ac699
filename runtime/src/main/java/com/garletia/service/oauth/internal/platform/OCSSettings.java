package com.garletia.service.oauth.internal.platform;

import java.nio.charset.Charset;

import org.mule.runtime.oauth.api.builder.ClientCredentialsLocation;

/**
 * Where the platform connection service (OCS) is and how to authenticate to it.
 */
public class OCSSettings {

  /**
   * Plain holder of final settings. Nothing is checked, so any value may be null.
   */
  private final String platformUrl;
  private final String tokenUrl;
  private final String clientId;
  private final String clientSecret;
  private final Charset encoding;
  /**
   * Tells where clientId and clientSecret are sent when a token is requested from tokenUrl.
   */
  private final ClientCredentialsLocation clientCredentialsLocation;
  private final String organizationId;
  private final String apiVersion;

  public OCSSettings(String platformUrl, String tokenUrl, String clientId, String clientSecret, Charset encoding,
                     ClientCredentialsLocation clientCredentialsLocation, String organizationId, String apiVersion) {
    this.platformUrl = platformUrl;
    this.tokenUrl = tokenUrl;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.encoding = encoding;
    this.clientCredentialsLocation = clientCredentialsLocation;
    this.organizationId = organizationId;
    this.apiVersion = apiVersion;
  }

  public String getPlatformUrl() {
    return platformUrl;
  }

  public String getTokenUrl() {
    return tokenUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public Charset getEncoding() {
    return encoding;
  }

  public ClientCredentialsLocation getClientCredentialsLocation() {
    return clientCredentialsLocation;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getApiVersion() {
    return apiVersion;
  }
}
