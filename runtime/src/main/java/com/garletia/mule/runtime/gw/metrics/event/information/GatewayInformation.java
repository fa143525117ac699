package com.garletia.mule.runtime.gw.metrics.event.information;

import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.EventVisitor;

/**
 * How the gateway runs: runtime version, deployment type, gatekeeper mode, clustering and the
 * security, platform and analytics settings.
 */
public class GatewayInformation extends Event {

  private static final long serialVersionUID = 1L;

  private String runtimeVersion;
  private String deploymentType;
  private String gatekeeperMode;
  private boolean clustered;
  private GatewaySecurityInformation security;
  private PlatformInformation platform;
  private AnalyticsInformation analytics;

  /**
   * Leaves every field null, false or 0, including the timestamp.
   */
  public GatewayInformation() {}

  /**
   * The security, platform and analytics objects are held by reference, not copied.
   */
  public GatewayInformation(String runtimeVersion, String deploymentType, String gatekeeperMode, boolean clustered,
                            GatewaySecurityInformation security, PlatformInformation platform, AnalyticsInformation analytics,
                            long timestamp) {
    super(timestamp);
    this.runtimeVersion = runtimeVersion;
    this.deploymentType = deploymentType;
    this.gatekeeperMode = gatekeeperMode;
    this.clustered = clustered;
    this.security = security;
    this.platform = platform;
    this.analytics = analytics;
  }

  public String getRuntimeVersion() {
    return runtimeVersion;
  }

  public String getDeploymentType() {
    return deploymentType;
  }

  public String getGatekeeperMode() {
    return gatekeeperMode;
  }

  public boolean isClustered() {
    return clustered;
  }

  public GatewaySecurityInformation getSecurity() {
    return security;
  }

  public PlatformInformation getPlatform() {
    return platform;
  }

  public AnalyticsInformation getAnalytics() {
    return analytics;
  }

  @Override
  public <T> T accept(EventVisitor<T> visitor) {
    // Dispatches to the visitor's overload for GatewayInformation.
    return visitor.visit(this);
  }
}
