// Stand-in for the older-generation host's org.mule.context.notification.ServiceNotification: called members only.
package org.mule.context.notification;

import org.mule.api.context.notification.ServerNotification;

public class ServiceNotification extends ServerNotification {
    public static final int SERVICE_INITIALISED = 601;
    public static final int SERVICE_STARTED = 602;
    public static final int SERVICE_DISPOSED = 603;
    public static final int SERVICE_STOPPED = 604;
    public ServiceNotification(Object service, int action) { super(service, action); }
}
