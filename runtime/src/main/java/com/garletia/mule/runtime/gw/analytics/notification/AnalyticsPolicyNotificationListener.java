/*
 * Detects responses that a policy turned into errors itself and reports them to
 * AnalyticsEventHandler. For each event id it records the HTTP status code seen when the
 * notification action is 2103. When action 2104 arrives for the same id it removes that code and
 * compares it with the final status. If the final status is an error and the recorded one was not,
 * or none was recorded, it marks a violation for this policy. The map statusCodePerEvent links the
 * two notifications of one event.
 */
package com.garletia.mule.runtime.gw.analytics.notification;

import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandler;
import com.garletia.mule.runtime.gw.analytics.model.HttpResponseAttributes;
import com.garletia.mule.runtime.gw.analytics.model.HttpStatusCodeMatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.notification.IntegerAction;
import org.mule.runtime.api.notification.PolicyNotification;
import org.mule.runtime.api.notification.PolicyNotificationListener;

public class AnalyticsPolicyNotificationListener implements PolicyNotificationListener<PolicyNotification> {

  /**
   * Event ids used as keys are the first 38 characters of the context id; a shorter context id
   * makes substring throw.
   */
  private final static int EVENT_ID_LENGTH = 38;

  private final AnalyticsEventHandler eventHandler;
  private final String policyName;
  private final String policyId;
  private final HttpStatusCodeMatcher statusCodeMatcher;
  // This is used to store the status codes per event until the flow that the events belongs reaches an end.
  // Flows with several listeners might have several events  created while the flow gets executed.
  private Map<String, Integer> statusCodePerEvent = new ConcurrentHashMap<>();

  public AnalyticsPolicyNotificationListener(AnalyticsEventHandler eventHandler,
                                             String policyId,
                                             String policyName) {
    this.eventHandler = eventHandler;
    this.policyId = policyId;
    this.policyName = policyName;
    this.statusCodeMatcher = new HttpStatusCodeMatcher();
  }

  @Override
  public void onNotification(PolicyNotification notification) {
    // The same truncated id is passed to markPolicyViolation, so it must match the key under which
    // the handler stored the builder.
    final String eventId = notification.getEvent().getContext().getId().substring(0, EVENT_ID_LENGTH);
    if (isAfterNext(notification)) {
      HttpResponseAttributes.from(notification.getEvent().getMessage().getAttributes())
          .ifPresent(attributes -> {
            // A later 2103 notification for the same id overwrites the earlier code, so only the
            // latest one is compared.
            final Integer integer = statusCodePerEvent.put(eventId, attributes.getStatusCode());
          });
    } else if (isProcessEnd(notification)) {
      HttpResponseAttributes.from(notification.getEvent().getMessage().getAttributes())
          .ifPresent(attributes -> {
            // Removing the entry here keeps the map from growing; it is null when no 2103
            // notification with HTTP attributes was recorded.
            final Integer previousStatusCode = statusCodePerEvent.remove(eventId);
            final Integer currentstatusCode = attributes.getStatusCode();
            // If isError holds for 401 but not for 200, then 200 followed by 401 counts as a
            // violation, as does 401 with nothing recorded, while 401 followed by 401 does not.
            if (isPolicyViolation(previousStatusCode, currentstatusCode)) {
              eventHandler.markPolicyViolation(eventId, policyId, policyName);
            }
          });
    }
  }

  /**
   * The error must first appear after the recorded code, so an error already present at action
   * 2103 is not blamed on this policy.
   */
  private boolean isPolicyViolation(Integer previousStatusCode, Integer currentstatusCode) {
    return ((previousStatusCode == null || !statusCodeMatcher.isError(previousStatusCode)) &&
        statusCodeMatcher.isError(currentstatusCode));
  }

  /**
   * Matches notifications whose action equals the integer action 2103.
   */
  private boolean isAfterNext(PolicyNotification notification) {
    return new IntegerAction(2103).equals(notification.getAction());
  }

  /**
   * Matches notifications whose action equals the integer action 2104.
   */
  private boolean isProcessEnd(PolicyNotification notification) {
    return new IntegerAction(2104).equals(notification.getAction());
  }
}
