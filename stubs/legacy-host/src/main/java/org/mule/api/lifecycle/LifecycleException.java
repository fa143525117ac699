// Stand-in for the older-generation host's org.mule.api.lifecycle.LifecycleException: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class LifecycleException extends MuleException {
    public LifecycleException(Message message, Object component) { super(message); }
    public LifecycleException(Message message, Throwable cause, Object component) { super(message, cause); }
    public LifecycleException(Throwable cause, Object component) { super(cause); }
}
