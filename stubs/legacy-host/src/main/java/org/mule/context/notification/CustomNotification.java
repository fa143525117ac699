// Stand-in for the older-generation host's org.mule.context.notification.CustomNotification: called members only.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

public class CustomNotification extends ServerNotification {
    public CustomNotification(Object message, int action) { super(message, action); }
    public CustomNotification(Object message, int action, String resourceIdentifier) { super(message, action, resourceIdentifier); }
}
