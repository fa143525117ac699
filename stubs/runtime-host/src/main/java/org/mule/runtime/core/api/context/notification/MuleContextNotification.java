// Stand-in for the runtime host's MuleContextNotification.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.AbstractServerNotification;
public class MuleContextNotification extends AbstractServerNotification {
  public static final int CONTEXT_INITIALISED = 101;
  public static final int CONTEXT_STARTING = 103;
  public static final int CONTEXT_STARTED = 104;
  public static final int CONTEXT_STOPPED = 106;
  static {
    registerAction("mule context initialised", CONTEXT_INITIALISED);
    registerAction("mule context starting", CONTEXT_STARTING);
    registerAction("mule context started", CONTEXT_STARTED);
    registerAction("mule context stopped", CONTEXT_STOPPED);
  }
  public MuleContextNotification(Object context, int action) { super(context, action); }
}
