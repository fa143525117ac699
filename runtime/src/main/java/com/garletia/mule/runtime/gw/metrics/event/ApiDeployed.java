package com.garletia.mule.runtime.gw.metrics.event;

/**
 * An API started deploying in an application (and domain).
 */
public class ApiDeployed extends ApiEvent {

  private static final long serialVersionUID = 1L;

  private String applicationName;
  private String domainName;

  /**
   * Leaves both names null and the API id and timestamp 0.
   */
  public ApiDeployed() {}

  public ApiDeployed(long apiId, String applicationName, String domainName, long timestamp) {
    super(apiId, timestamp);
    this.applicationName = applicationName;
    this.domainName = domainName;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public String getDomainName() {
    return domainName;
  }

  /**
   * Dispatches to the visitor's overload for ApiDeployed.
   */
  @Override
  public <T> T accept(EventVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
