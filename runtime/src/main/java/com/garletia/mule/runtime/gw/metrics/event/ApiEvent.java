package com.garletia.mule.runtime.gw.metrics.event;

/**
 * A metrics event about one API.
 */
public abstract class ApiEvent extends Event {

  private static final long serialVersionUID = 1L;

  private long apiId;

  /**
   * Leaves apiId and the timestamp at 0.
   */
  protected ApiEvent() {}

  protected ApiEvent(long apiId, long timestamp) {
    super(timestamp);
    this.apiId = apiId;
  }

  public long getApiId() {
    return apiId;
  }
}
