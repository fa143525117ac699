package com.garletia.mule.runtime.gw.api.config;

/**
 * All the gateway settings, grouped.
 */
public class GatewayConfiguration {

  private final PlatformClientConfiguration platformClient = new PlatformClientConfiguration();
  private final GatewaySecurityConfiguration securityConfiguration = new GatewaySecurityConfiguration();

  public PlatformClientConfiguration platformClient() {
    return platformClient;
  }

  public GatewaySecurityConfiguration securityConfiguration() {
    return securityConfiguration;
  }
}
