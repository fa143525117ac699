// Stand-in for the runtime host type org.mule.runtime.core.api.rx.Exceptions: called members only.
package org.mule.runtime.core.api.rx;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
public final class Exceptions {
  private Exceptions() {}
  /** Unwraps the exceptions reactive code wraps around a MuleException. */
  public static MuleException rxExceptionToMuleException(Throwable t) {
    Throwable cause = reactor.core.Exceptions.unwrap(t);
    while ((cause instanceof org.mule.runtime.core.internal.util.func.Exceptions.CheckedException
        || cause.getClass().getName().startsWith("reactor.core.Exceptions")) && cause.getCause() != null) {
      cause = cause.getCause();
    }
    return cause instanceof MuleException ? (MuleException) cause : new DefaultMuleException(cause);
  }
}
