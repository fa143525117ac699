package com.garletia.mule.runtime.gw.metrics.event.status;

import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.EventVisitor;

import java.util.List;

/**
 * The periodic picture of the gateway: each app with its APIs, policies and request counts.
 */
public class GatewayStatus extends Event {

  private static final long serialVersionUID = 1L;

  /**
   * Stored by reference, as passed in by GatewayMetrics.
   */
  private List<AppStatus> apps;

  /**
   * Leaves the apps null and the timestamp 0.
   */
  public GatewayStatus() {}

  public GatewayStatus(List<AppStatus> apps, long timestamp) {
    super(timestamp);
    this.apps = apps;
  }

  public List<AppStatus> getApps() {
    return apps;
  }

  @Override
  public <T> T accept(EventVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
