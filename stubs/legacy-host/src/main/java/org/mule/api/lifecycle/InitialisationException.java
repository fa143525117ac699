// Stand-in for the older-generation host's org.mule.api.lifecycle.InitialisationException: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class InitialisationException extends MuleException {
    private final transient Object component;
    public InitialisationException(Message message, Object component) { super(message); this.component = component; }
    public InitialisationException(Message message, Throwable cause, Object component) { super(message, cause); this.component = component; }
    public InitialisationException(Throwable cause, Object component) { super(cause); this.component = component; }
    public Object getComponent() { return component; }
}
