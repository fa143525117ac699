// Stand-in for the older-generation host's org.mule.api.lifecycle.LifecycleException: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public class LifecycleException extends MuleException {
    private final transient Object component;

    public LifecycleException(Throwable cause, Object component) {
        super(cause);
        this.component = component;
    }

    public Object getComponent() { return component; }
}
