package com.garletia.mule.debugger.server;

import org.mule.runtime.api.config.custom.CustomizationService;

/**
 * Builds the handler that registers the debugger hooks into one application's customization
 * service.
 */
public interface DebuggerMuleNotificationHandlerFactory {

    /**
     * Creates a {@link DebuggerMuleNotificationHandler} hooking the notification handler.
     */
    DebuggerMuleNotificationHandler create(MuleNotificationHandler notificationHandler, String appName, CustomizationService customizationService);
}
