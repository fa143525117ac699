// Stand-in for the runtime host's ExceptionHelper.
package org.mule.runtime.api.exception;

public class ExceptionHelper {
  /** The deepest MuleException in the cause chain, or null. */
  public static MuleException getRootMuleException(Throwable t) {
    MuleException found = null;
    for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
      if (c instanceof MuleException) { found = (MuleException) c; }
    }
    return found;
  }
  /** The last throwable of the cause chain. */
  public static Throwable getRootException(Throwable t) {
    Throwable root = t;
    while (root != null && root.getCause() != null && root.getCause() != root) {
      root = root.getCause();
    }
    return root;
  }
}
