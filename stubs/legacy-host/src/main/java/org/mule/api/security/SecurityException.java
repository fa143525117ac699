// Stand-in for the older-generation host's org.mule.api.security.SecurityException: an authentication refused.
package org.mule.api.security;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.config.i18n.Message;

public class SecurityException extends MessagingException {
    public SecurityException(Message message, MuleEvent event) { super(message, event); }
    public SecurityException(Message message, MuleEvent event, Throwable cause) { super(message, event, cause); }
}
