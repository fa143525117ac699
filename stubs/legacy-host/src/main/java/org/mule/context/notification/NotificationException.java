// Stand-in for the older-generation host's org.mule.context.notification.NotificationException: called members only.
package org.mule.context.notification;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class NotificationException extends MuleException {
    public NotificationException(Message message) { super(message); }
    public NotificationException(Message message, Throwable cause) { super(message, cause); }
}
