// Stand-in for the older-generation host's org.mule.api.DefaultMuleException: called members only.
package org.mule.api;

import org.mule.config.i18n.Message;

public class DefaultMuleException extends MuleException {
    public DefaultMuleException(String message) { super(message); }
    public DefaultMuleException(Message message) { super(message); }
    public DefaultMuleException(Message message, Throwable cause) { super(message, cause); }
    public DefaultMuleException(String message, Throwable cause) { super(message, cause); }
    public DefaultMuleException(Throwable cause) { super(cause); }
}
