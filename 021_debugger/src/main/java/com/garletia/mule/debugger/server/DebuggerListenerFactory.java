/*
 * Registers the debugger's error-handler, pipeline-message and batch notification listeners once
 * both the MuleNotificationHandler and the NotificationListenerRegistry have been injected.
 */
package com.garletia.mule.debugger.server;

import javax.inject.Inject;

import org.mule.runtime.api.notification.NotificationListenerRegistry;

public class DebuggerListenerFactory {

    private MuleNotificationHandler muleNotificationHandler;
    private NotificationListenerRegistry notificationListenerRegistry;

    @Inject
    public void setMuleNotificationHandler(MuleNotificationHandler muleNotificationHandler) {
        this.muleNotificationHandler = muleNotificationHandler;
        initListeners();
    }

    @Inject
    public void setNotificationListenerRegistry(NotificationListenerRegistry notificationListenerRegistry) {
        this.notificationListenerRegistry = notificationListenerRegistry;
        initListeners();
    }

    /**
     * Called from both setters, so registration works whichever is injected first; each call after
     * both are set registers three more listeners.
     */
    private void initListeners() {
        if (this.muleNotificationHandler != null && this.notificationListenerRegistry != null) {
            // All three listeners share the same MuleNotificationHandler, which receives every
            // error, pipeline and batch callback.
            this.notificationListenerRegistry.registerListener(new DebuggerErrorHandlerNotificationListener(this.muleNotificationHandler));
            this.notificationListenerRegistry.registerListener(new DebuggerPipelineMessageNotificationListener(this.muleNotificationHandler));
            this.notificationListenerRegistry.registerListener(new DebuggerBatchNotificationListener(this.muleNotificationHandler));
        }
    }
}
