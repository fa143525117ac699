package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandler;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSupplier;

import java.util.Optional;

import org.mule.runtime.api.notification.NotificationListener;

/**
 * Gives every policy the policy deployer applies a listener that marks the requests the policy
 * rejects as policy violations. The marks are left in the events collector, where the analytics
 * event handler of the app takes them when the response goes out.
 */
public class AnalyticsNotificationListenerSupplier implements PolicyNotificationListenerSupplier {

  /**
   * One handler serves every listener this supplier returns.
   */
  private final AnalyticsEventHandler violationsHandler;

  public AnalyticsNotificationListenerSupplier(EventsCollectorService eventsCollectorService) {
    // Only markPolicyViolation is called on this handler, and it needs just the events collector.
    this.violationsHandler = new AnalyticsEventHandler(null, null, null, null, eventsCollectorService);
  }

  @Override
  public Optional<NotificationListener> supply(ApiImplementation implementation, PolicyDefinition definition,
                                               PolicySpecification specification) {
    // A new listener is made for each policy definition and given that policy's id and name. The
    // implementation and specification are not used.
    return Optional.of(new AnalyticsPolicyNotificationListener(violationsHandler, definition.getId(), definition.getName()));
  }
}
