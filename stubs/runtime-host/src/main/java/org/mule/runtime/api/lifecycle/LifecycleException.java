// Stand-in for the runtime host's lifecycle exception: called members only.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public class LifecycleException extends MuleException {

  private final transient Object component;

  public LifecycleException(Throwable cause, Object component) {
    super(cause);
    this.component = component;
  }

  public Object getComponent() {
    return component;
  }
}
