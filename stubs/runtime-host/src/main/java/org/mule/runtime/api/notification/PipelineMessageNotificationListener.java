// Stand-in for the runtime host's PipelineMessageNotificationListener.
package org.mule.runtime.api.notification;

public interface PipelineMessageNotificationListener<T extends PipelineMessageNotification> extends NotificationListener<T> {
}
