package com.garletia.mule.runtime.module.batch.api.notification;

import org.mule.runtime.api.notification.CustomNotification;
import org.mule.runtime.api.notification.CustomNotificationListener;

/**
 * Listens for the batch notifications (BatchNotification) the engine dispatches.
 */
public interface BatchNotificationListener extends CustomNotificationListener<CustomNotification> {
}
