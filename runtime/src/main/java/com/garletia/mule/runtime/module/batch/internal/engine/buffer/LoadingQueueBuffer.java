/*
 * Buffers records from the loading phase in memory and, on flush, writes them to the job
 * instance's stepping queue. Records are grouped by the transaction context they were added under,
 * and each group is dispatched under its own context, counted in the job result and announced with
 * a load-progress notification. Any failure is rethrown as a MuleRuntimeException naming the
 * instance and job.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.BatchJobResultAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingQueueBuffer extends InMemoryRecordBuffer {

  private static final String NAME = "BATCH_LOADING_QUEUE_BUFFER";
  private static final Logger logger = LoggerFactory.getLogger(LoadingQueueBuffer.class);

  private BatchQueueManager batchQueueManager;
  private NotificationDispatcher notificationFirer;

  public LoadingQueueBuffer(BatchQueueManager batchQueueManager, int blockSize, NotificationDispatcher notificationFirer) {
    super(NAME, blockSize);
    this.notificationFirer = notificationFirer;
    this.batchQueueManager = batchQueueManager;
  }

  @Override
  protected void doFlush(BatchJobInstanceAdapter jobInstance, MultiMap<BatchTransactionContext, Record> records) {
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Loading %d records from instance %s of job %s", records.size(), jobInstance.getId(),
                                 jobInstance.getOwnerJobName()));
    }

    try {
      // Groups are handled one at a time, so a failure part-way leaves earlier groups already
      // dispatched and counted.
      for (Map.Entry<BatchTransactionContext, List<Record>> entry : records.toListValuesMap().entrySet()) {
        batchQueueManager.steppingQueue(jobInstance)
            .dispatch(entry.getKey(), new ArrayList<>(entry.getValue()));
        BatchJobResult result = jobInstance.getResult();

        // Loaded records are counted only when the result is a BatchJobResultAdapter; any other
        // result is left untouched.
        if (result instanceof BatchJobResultAdapter) {

          ((BatchJobResultAdapter) result).incrementLoadedRecords(entry.getValue().size());
        }
        // One progress notification per context group, not per record.
        notificationFirer.dispatch(new BatchNotification(jobInstance, BatchNotification.LOAD_PHASE_PROGRESS));
      }
    } catch (Exception e) {
      // Exceptions from dispatch, counting or notification all end here, with the original kept as
      // the cause.
      throw new MuleRuntimeException(createStaticMessage(format("Found exception while trying to flush %d records during loading phase for instance %s of job %s",
                                                                records.size(), jobInstance.getId(),
                                                                jobInstance.getOwnerJobName())),
                                     e);
    }
  }
}
