// Stand-in for the runtime host's notification dispatcher.
package org.mule.runtime.api.notification;

public interface NotificationDispatcher {

  void dispatch(Notification notification);
}
