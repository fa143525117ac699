package com.garletia.mule.runtime.module.batch.internal.engine.queue;

import static com.garletia.mule.runtime.module.batch.util.BatchUtils.toRecord;
import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.LoadingQueueBuffer;
import com.garletia.mule.runtime.module.batch.internal.engine.buffer.RecordBuffer;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.routing.split.MessageSequence;
import org.mule.runtime.core.internal.routing.split.SplittingStrategy;
import org.mule.runtime.tracer.api.EventTracer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which splits and loads the received {@link CoreEvent source}
 * into the batch queue, in records blocks.
 * <p>
 * The splitting of the source is delegated to the given {@code splittingStrategy}.
 * <p>
 * The {@link RecordBuffer} that's actually used is a {@link LoadingQueueBuffer}
 * instance
 */
public class BatchQueueLoader {

  private static final Logger logger = LoggerFactory.getLogger(BatchQueueLoader.class);

  private final SplittingStrategy<CoreEvent, MessageSequence<?>> splittingStrategy;
  private final BatchEngine batchEngine;
  private final int blockSize;
  private final NotificationDispatcher notificationDispatcher;
  private final EventTracer<CoreEvent> coreEventTracer;

  public BatchQueueLoader(BatchEngine batchEngine, int blockSize,
                          SplittingStrategy<CoreEvent, MessageSequence<?>> splittingStrategy,
                          NotificationDispatcher notificationDispatcher,
                          EventTracer<CoreEvent> coreEventTracer) {
    this.batchEngine = batchEngine;
    this.blockSize = blockSize;
    this.splittingStrategy = splittingStrategy;
    this.notificationDispatcher = notificationDispatcher;
    this.coreEventTracer = coreEventTracer;
  }

  /**
   * Splits and loads the given {@code event}'s payload into records blocks
   * which are queued to be consumed in the {@code job}s input phase.
   *
   * @param job         the {@link BatchJob} which defined the process to execute
   * @param jobInstance an instance of {@code job} for whom the data will be fed into
   * @param event       the event that feeds the batch job process
   * @return the number of loaded records
   * @throws BatchException if loading the records into the queue throws an exception
   */
  public long splitAndLoad(BatchJob job, BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException {
    // A new buffer for each call, so blocks from separate loads are never mixed in one buffer.
    RecordBuffer buffer = newQueueBuffer();
    MessageSequence<?> messageSequence = splittingStrategy.split(event);
    long recordCount = 0;
    // Every loaded record starts at the job's first step; a job with no steps fails here with an
    // index error.
    String stepId = job.getSteps().get(0).getName();

    if (logger.isInfoEnabled()) {
      logger.info(format("Starting loading phase for instance '%s' of job '%s'",
                         jobInstance.getId(), jobInstance.getOwnerJobName()));
    }

    // All blocks of this load share one transaction context.
    BatchTransactionContext ctx = batchEngine.createTransactionContext(jobInstance);

    // Operations use the getDistributedTraceContextMap to compose the baggage.
    // Before starting to load into batch the Map must be copied to the batchEvent.
    jobInstance.getBatchEvent()
        .setSerializedBatchJobInstanceSpan(coreEventTracer.getDistributedTraceContextMap(event));

    try {
      while (messageSequence.hasNext()) {
        Record record = toRecord(event, messageSequence.next());
        record.setCurrentStepId(stepId);
        // The buffer dispatches a block by itself each time the context's block size is reached.
        buffer.add(jobInstance, ctx, record);
        recordCount++;
      }

      // Dispatches the last partial block; without this the trailing records would stay buffered
      // and never be queued.
      buffer.flush(jobInstance);
    } catch (Exception e) {
      throw new BatchException(createStaticMessage(format(
                                                          "Exception found while trying to load queue for instance %s of job %s",
                                                          jobInstance.getId(), jobInstance.getOwnerJobName())),
                               e, jobInstance);
    }

    if (logger.isInfoEnabled()) {
      logger.info(format(
                         "Finished loading phase for instance %s of job %s. %d records were loaded",
                         jobInstance.getId(), jobInstance.getOwnerJobName(), recordCount));
    }

    // Counts records handed to the buffer, including those in a block whose dispatch was rolled
    // back and marked failed.
    return recordCount;
  }

  private RecordBuffer newQueueBuffer() {
    try {
      return new LoadingQueueBuffer(batchEngine.getBatchQueueManager(), blockSize, notificationDispatcher);
    } catch (Exception e) {
      // Wrapped as an unchecked exception, so a failed buffer construction propagates out of
      // splitAndLoad without going through the BatchException handling.
      throw new MuleRuntimeException(e);
    }
  }
}
