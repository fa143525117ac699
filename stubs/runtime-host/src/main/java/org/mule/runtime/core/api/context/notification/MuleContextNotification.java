// Stand-in for the runtime host's notification of an app context's lifecycle.
package org.mule.runtime.core.api.context.notification;

import org.mule.runtime.api.notification.AbstractServerNotification;

public class MuleContextNotification extends AbstractServerNotification {

  public static final int CONTEXT_INITIALISED = 101;
  public static final int CONTEXT_STARTING = 103;
  public static final int CONTEXT_STARTED = 104;
  public static final int CONTEXT_STOPPED = 106;

  public MuleContextNotification(Object context, int action) {
    super(context, action);
  }
}
