/*
 * Translates batch job notifications into pipeline start and completion calls on the shared
 * MuleNotificationHandler. Notifications that are not BatchNotification instances, and batch
 * actions other than the four checked, are ignored. The correlation id is passed as a method
 * reference, so it is read only when the handler invokes it.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotificationListener;

import org.mule.runtime.api.notification.CustomNotification;

public class DebuggerBatchNotificationListener implements BatchNotificationListener {

    private final MuleNotificationHandler notificationHandler;

    public DebuggerBatchNotificationListener(MuleNotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
    }

    @Override
    public void onNotification(CustomNotification serverNotification) {
        if (serverNotification instanceof BatchNotification) {
            BatchNotification notification = (BatchNotification) serverNotification;
            // Load-phase failure and both on-complete outcomes all count as completion, so a job
            // that fails while loading still reports pipeline completion.
            int type = notification.getAction().getActionId();
            if (type == BatchNotification.LOAD_PHASE_BEGIN) {
                //On start pipeline
                notificationHandler.onPipelineStartReached(notification::getCorrelationId);
            } else if (type == BatchNotification.LOAD_PHASE_FAILED ||
                    type == BatchNotification.ON_COMPLETE_END ||
                    type == BatchNotification.ON_COMPLETE_FAILED) {
                // On pipeline complete
                notificationHandler.onPipelineCompleteReached(notification::getCorrelationId);
            }
        }
    }
}
