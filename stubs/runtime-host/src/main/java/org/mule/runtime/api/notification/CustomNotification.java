// Stand-in for the runtime host's CustomNotification.
package org.mule.runtime.api.notification;

public class CustomNotification extends AbstractServerNotification {
  public CustomNotification(Object message, int action) { super(message, action); }
}
