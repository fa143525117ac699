package com.garletia.mule.runtime.gw.metrics.event;

/**
 * A metrics event about a policy of an API: its id, its template as group:asset:version, and
 * whether it came from the platform (online) or from the offline folder.
 */
public abstract class PolicyEvent extends ApiEvent {

  private static final long serialVersionUID = 1L;

  private String policyId;
  private String policyGav;
  private boolean online;

  protected PolicyEvent() {}

  /**
   * None of the strings are checked, so any of them may be null.
   */
  protected PolicyEvent(long apiId, String policyId, String policyGav, boolean isOnline, long timestamp) {
    super(apiId, timestamp);
    this.policyId = policyId;
    this.policyGav = policyGav;
    // The isOnline parameter is stored as online and read back through isOnline().
    this.online = isOnline;
  }

  public String getPolicyId() {
    return policyId;
  }

  public String getPolicyGav() {
    return policyGav;
  }

  public boolean isOnline() {
    return online;
  }
}
