package com.garletia.mule.runtime.tracking.api.event;

import java.util.Collections;
import java.util.Map;

import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;

/**
 * A business event a flow reports for tracking: its name, the flow it happened in, the transaction it belongs to and
 * key/value metadata. Fired by {@link AbstractEventNotificationFiringMessageProcessor}.
 */
public class EventNotification extends CustomNotification {

  public static final int CUSTOM_EVENT_EVENT_ACTION = 110000;

  static {
    // Runs once, when the class is first loaded, so the action code is registered under this name
    // before any instance is built.
    registerAction("custom event", CUSTOM_EVENT_EVENT_ACTION);
  }

  private static final long serialVersionUID = 1L;

  private final String flowName;
  private final String name;
  private final String transactionId;
  private final Map<String, String> metaDatas;

  public EventNotification(EnrichedNotificationInfo info, String flowName, String name, String transactionId,
                           Map<String, String> metaDatas) {
    super(info, CUSTOM_EVENT_EVENT_ACTION);
    this.flowName = flowName;
    this.name = name;
    this.transactionId = transactionId;
    // Stored as given, without a copy; null is allowed.
    this.metaDatas = metaDatas;
  }

  public final EnrichedNotificationInfo getInfo() {
    return (EnrichedNotificationInfo) getSource();
  }

  public final String getFlowName() {
    return flowName;
  }

  public final String getName() {
    return name;
  }

  public final String getTransactionId() {
    return transactionId;
  }

  public final Map<String, String> getMetaDatas() {
    // Null reads as an empty map. Otherwise it returns a read-only view, so later changes to the
    // caller's map still show through.
    return metaDatas == null ? Collections.emptyMap() : Collections.unmodifiableMap(metaDatas);
  }
}
