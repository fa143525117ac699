/*
 * Listener contract for EventNotification; the type parameter T does not narrow which
 * notifications it receives.
 */
package com.garletia.mule.tracking.event;

import org.mule.api.context.notification.ServerNotificationListener;

public interface EventNotificationListener<T extends EventNotification> extends ServerNotificationListener<EventNotification> {

}
