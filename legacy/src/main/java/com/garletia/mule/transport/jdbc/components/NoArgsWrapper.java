/*
 * Callable that ignores the incoming event and returns the next ID range from the injected
 * BatchManager, or null while a batch is still being committed.
 */
package com.garletia.mule.transport.jdbc.components;

import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

public class NoArgsWrapper implements Callable {

    protected BatchManager batchManager;

    @Override
    public Object onCall(MuleEventContext event) throws Exception {
        return batchManager.nextBatch();
    }

    public void setBatchManager(BatchManager batchManager) {
        this.batchManager = batchManager;
    }
}
