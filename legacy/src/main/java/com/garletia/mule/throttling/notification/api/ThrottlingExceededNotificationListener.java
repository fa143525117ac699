package com.garletia.mule.throttling.notification.api;

import org.mule.api.context.notification.ServerNotificationListener;

/**
 * Listener for the {@link ThrottlingExceededNotification}
 * 
 */
public interface ThrottlingExceededNotificationListener extends ServerNotificationListener<ThrottlingExceededNotification>
{
}
