/*
 * Publishes the debugger's notification handler, a name provider for the application, and the
 * interceptor and listener factory classes to the Mule runtime through its customization service.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.config.custom.CustomizationService;

public class DebuggerMuleNotificationHandlerImpl implements DebuggerMuleNotificationHandler {

    private final MuleNotificationHandler notificationHandler;
    private final CustomizationService customizationService;
    private final String appName;

    public DebuggerMuleNotificationHandlerImpl(MuleNotificationHandler notificationHandler, String appName, CustomizationService customizationService) {
        this.notificationHandler = notificationHandler;
        this.appName = appName;
        this.customizationService = customizationService;
    }

    @Override
    public void start() {
        // The handler and name provider are registered as ready instances, and the interceptor and
        // listener factories as classes for the runtime to create.
        customizationService.registerCustomServiceImpl("org.mule.tooling.debugger.notificationHandler",
                notificationHandler);
        customizationService.registerCustomServiceImpl("org.mule.tooling.debugger.nameProvider", new NameProvider(appName));
        customizationService.registerCustomServiceClass("org.mule.tooling.debugger.interceptor",
                DebuggerInterceptorFactory.class);
        customizationService.registerCustomServiceClass("org.mule.tooling.debugger.listener",
                DebuggerListenerFactory.class);
    }

    @Override
    public void stop() {

    }
}
