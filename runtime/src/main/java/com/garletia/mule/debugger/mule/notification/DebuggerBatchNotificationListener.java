/*
 * Forwards batch job notifications to the debugger handler, using the batch correlation id as the
 * key. A batch run is treated as one pipeline: the start of the load phase reports a start, and a
 * failed load phase or the end or failure of the on-complete phase reports completion. Any other
 * batch action, and any custom notification that is not a BatchNotification, produces no callback.
 */
package com.garletia.mule.debugger.mule.notification;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;

import org.mule.runtime.api.notification.CustomNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerBatchNotificationListener implements BatchNotificationListener {

  private static final Logger logger = LoggerFactory.getLogger(DebuggerBatchNotificationListener.class);

  private final IMuleNotificationHandler notificationHandler;

  public DebuggerBatchNotificationListener(IMuleNotificationHandler notificationHandler) {
    this.notificationHandler = notificationHandler;
  }

  @Override
  public void onNotification(CustomNotification serverNotification) {
    if (serverNotification instanceof BatchNotification) {
      BatchNotification notification = (BatchNotification) serverNotification;
      int type = notification.getAction().getActionId();
      // Logging happens before the action filter, so every batch notification appears at debug
      // level even when it triggers nothing.
      logger.debug("Batch notification received, type: {}, correlationId: {}", type, notification.getCorrelationId());
      if (type == BatchNotification.LOAD_PHASE_BEGIN) {
        notificationHandler.onPipelineStartReached(notification::getCorrelationId);
      } else if (type == BatchNotification.LOAD_PHASE_FAILED || type == BatchNotification.ON_COMPLETE_END ||
          type == BatchNotification.ON_COMPLETE_FAILED) {
        notificationHandler.onPipelineCompleteReached(notification::getCorrelationId);
      }
    }
  }
}
