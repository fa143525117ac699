/*
 * Registers the four debugger notification listeners with Mule once both injected collaborators
 * are present. Each setter stores its dependency and then calls initListeners, so registration
 * happens on whichever injection completes the pair. All four listeners share the same handler
 * instance.
 */
package com.garletia.mule.debugger.mule.notification;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import javax.inject.Inject;

import org.mule.runtime.api.notification.NotificationListenerRegistry;

/**
 * Factory to help building the different listeners required during the debugger execution.
 *
 */
public class DebuggerListenerFactory {

  private IMuleNotificationHandler muleNotificationHandler;

  private NotificationListenerRegistry notificationListenerRegistry;

  @Inject
  public void setMuleNotificationHandler(IMuleNotificationHandler muleNotificationHandler) {
    this.muleNotificationHandler = muleNotificationHandler;
    // Calling initListeners from both setters removes any dependence on the order in which the
    // injector invokes them.
    initListeners();
  }

  @Inject
  public void setNotificationListenerRegistry(NotificationListenerRegistry notificationListenerRegistry) {
    this.notificationListenerRegistry = notificationListenerRegistry;
    initListeners();
  }

  private void initListeners() {
    // While either dependency is still null, nothing is registered; the later setter finds both
    // set and performs the registration.
    if (muleNotificationHandler != null && notificationListenerRegistry != null) {
      notificationListenerRegistry.registerListener(new DebuggerBatchNotificationListener(muleNotificationHandler));
      notificationListenerRegistry.registerListener(new DebuggerAsyncMessageNotificationListener(muleNotificationHandler));
      notificationListenerRegistry.registerListener(new DebuggerPipelineMessageNotificationListener(muleNotificationHandler));
      notificationListenerRegistry.registerListener(new DebuggerErrorHandlerNotificationListener(muleNotificationHandler));
    }
  }

}
