package com.garletia.mule.runtime.gw.metrics;

import com.garletia.mule.runtime.gw.metrics.event.ApiDeployed;
import com.garletia.mule.runtime.gw.metrics.event.ApiUndeployed;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.PolicyApplied;
import com.garletia.mule.runtime.gw.metrics.event.PolicyRemoved;
import com.garletia.mule.runtime.gw.metrics.event.information.AnalyticsInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewaySecurityInformation;
import com.garletia.mule.runtime.gw.metrics.event.information.PlatformInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.AppStatus;
import com.garletia.mule.runtime.gw.metrics.event.status.GatewayStatus;
import com.garletia.mule.runtime.gw.metrics.processor.Processor;

import java.util.List;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * Makes the metrics events, stamped now, and hands them to the processor.
 */
public class GatewayMetrics implements Disposable {

  private final Processor<Event> processor;

  public GatewayMetrics(Processor<Event> processor) {
    this.processor = processor;
  }

  /**
   * Each event is stamped when this method is called, not when the processor sends it.
   */
  public void apiDeployed(long apiId, String applicationName, String domainName) {
    processor.accept(new ApiDeployed(apiId, applicationName, domainName, now()));
  }

  public void apiUndeployed(long apiId) {
    processor.accept(new ApiUndeployed(apiId, now()));
  }

  /**
   * Produces a PolicyApplied event. online separates platform policies from offline ones.
   */
  public void policyDeployed(long apiId, String policyId, String policyGav, boolean online) {
    processor.accept(new PolicyApplied(apiId, policyId, policyGav, online, now()));
  }

  public void policyRemoved(long apiId, String policyId, String policyGav, boolean online) {
    processor.accept(new PolicyRemoved(apiId, policyId, policyGav, online, now()));
  }

  public void gatewayInformation(String runtimeVersion, String deploymentType, String gatekeeperMode, boolean clustered,
                                 GatewaySecurityInformation security, PlatformInformation platform,
                                 AnalyticsInformation analytics) {
    processor.accept(new GatewayInformation(runtimeVersion, deploymentType, gatekeeperMode, clustered, security, platform,
                                            analytics, now()));
  }

  /**
   * The list is stored by reference, so changing it afterwards changes the queued event.
   */
  public void status(List<AppStatus> apps) {
    processor.accept(new GatewayStatus(apps, now()));
  }

  @Override
  public void dispose() {
    // Disposing the metrics disposes the processor as well.
    processor.dispose();
  }

  private static long now() {
    // Milliseconds since the epoch.
    return System.currentTimeMillis();
  }
}
