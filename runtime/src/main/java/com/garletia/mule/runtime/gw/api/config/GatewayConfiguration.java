package com.garletia.mule.runtime.gw.api.config;

/**
 * All the gateway settings, grouped.
 */
public class GatewayConfiguration {

  /**
   * Each settings object reads its system properties when asked, so changes made later still show.
   */
  private final PlatformClientConfiguration platformClient = new PlatformClientConfiguration();
  private final GatewaySecurityConfiguration securityConfiguration = new GatewaySecurityConfiguration();
  private final GateKeeperConfiguration gateKeeper = new GateKeeperConfiguration();
  private final MetricsConfiguration metrics = new MetricsConfiguration();
  private final QuorumConfiguration quorum = new QuorumConfiguration();
  /**
   * Must stay below gateKeeper: fields start in written order, so moving it up would pass null.
   */
  private final OnApiDeletedConfiguration onApiDeleted = new OnApiDeletedConfiguration(gateKeeper);
  private final PlatformServicesConfiguration platformServices = new PlatformServicesConfiguration();

  public PlatformClientConfiguration platformClient() {
    return platformClient;
  }

  public GatewaySecurityConfiguration securityConfiguration() {
    return securityConfiguration;
  }

  public GateKeeperConfiguration gateKeeper() {
    return gateKeeper;
  }

  public MetricsConfiguration metrics() {
    return metrics;
  }

  public QuorumConfiguration quorum() {
    return quorum;
  }

  public OnApiDeletedConfiguration onApiDeletedConfiguration() {
    return onApiDeleted;
  }

  public PlatformServicesConfiguration platformServices() {
    return platformServices;
  }
}
