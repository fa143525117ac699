/*
 * Declares a notification logger with no members of its own; it fixes the base logger's type to
 * component message notifications and implements their listener interface.
 */
package com.garletia.mule.tck.testmodels;

import com.garletia.mule.compatibility.core.context.notification.ComponentMessageNotification;
import com.garletia.mule.compatibility.core.context.notification.ComponentMessageNotificationListener;

import org.mule.tck.core.context.notification.AbstractNotificationLogger;

public class ComponentMessageNotificationLogger
    extends AbstractNotificationLogger<ComponentMessageNotification>
    implements ComponentMessageNotificationListener
{
}
