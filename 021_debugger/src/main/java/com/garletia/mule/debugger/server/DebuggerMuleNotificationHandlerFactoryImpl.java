/*
 * Creates a DebuggerMuleNotificationHandlerImpl, passing the notification handler, application
 * name and customization service through as given.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.config.custom.CustomizationService;

public class DebuggerMuleNotificationHandlerFactoryImpl implements DebuggerMuleNotificationHandlerFactory {

    @Override
    public DebuggerMuleNotificationHandler create(MuleNotificationHandler notificationHandler, String appName, CustomizationService customizationService) {
        return new DebuggerMuleNotificationHandlerImpl(notificationHandler, appName, customizationService);
    }
}
