/*
 * Aggregates a step's records into fixed-size blocks and runs each block through the step's chain
 * as a single list payload. When a block is flushed, configureChainEvent turns its records into a
 * record-aware list payload plus a records variable, carrying one shared item media type when
 * preserveMimeTypes is set and every record agrees. The processing template then checks the
 * response for partial errors and dispatches a step-aggregator-end notification, or marks the
 * whole block in error, and finally hands each transaction context's records to a recorder. Size
 * and flush-and-forget count that recorder alongside the superclass.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

import com.garletia.mule.runtime.module.batch.api.notification.BatchNotification;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.internal.commit.ImmutableRecordAwareList;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchProcessingTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.message.Message.CollectionBuilder;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.tracer.api.EventTracer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fixed size {@link AggregatorRecordBuffer} implementation
 */
public class FixedAggregatorTransactionRecordBuffer extends AggregatorRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(FixedAggregatorTransactionRecordBuffer.class);

  /**
   * Chooses between the TypedValue payload with media-type checks and the plain-value payload in
   * configureChainEvent.
   */
  private final boolean preserveMimeTypes;
  /**
   * Checks a successful response against the block's records; any exception it raises marks the
   * whole block in error.
   */
  private final PartialErrorMatcher partialErrorMatcher;
  /**
   * Takes each context's records once a block finishes; its count is added in size() and it is
   * flushed in flushAndForget().
   */
  private final BatchContextTransactionRecorder batchContextFlushRecorder;

  /**
   * Returns a new instance
   *
   * @param blockSize       block size
   * @param preserveMimeTypes if {@code true}, the resulting list payload of each block will preserve the {@link MediaType} of its
   *                          records. Otherwise, the block payload will hold the plain values of the records
   * @param batchEngine     the {@link BatchEngine} that owns this buffer
   * @param step              the {@link BatchStepAdapter} that owns this buffer
   * @param chain             the {@link Processor} to invoke for the processed records
   * @param location          the component location
   * @param notificationDispatcher notification dispatcher
   * @param muleContext       the Mule context
   * @param coreEventTracer   the event tracer
   * @param exceptionsDisabled whether record exceptions are disabled
   */
  public FixedAggregatorTransactionRecordBuffer(int blockSize,
                                                boolean preserveMimeTypes,
                                                BatchEngine batchEngine,
                                                BatchStepAdapter step,
                                                Processor chain,
                                                ComponentLocation location,
                                                NotificationDispatcher notificationDispatcher,
                                                MuleContext muleContext,
                                                EventTracer<CoreEvent> coreEventTracer,
                                                boolean exceptionsDisabled) {
    super(String.format("batch-step-%s-fixed-aggregator-transaction-buffer", step.getName()), blockSize, batchEngine, step, chain,
          location, notificationDispatcher, muleContext,coreEventTracer, exceptionsDisabled);
    this.batchContextFlushRecorder = new BatchContextTransactionRecorder(batchEngine);
    this.preserveMimeTypes = preserveMimeTypes;
    this.partialErrorMatcher = new PartialErrorMatcher(step, exceptionsDisabled);
  }

  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    // Pending records are flushed before the instance's holder is forgotten, and the holder lock
    // is held across both steps so they do not interleave with other code synchronized on that
    // lock.
    synchronized (getHolderLock()) {
      flush(jobInstance);
      super.forget(jobInstance);
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  protected CoreEvent configureChainEvent(CoreEvent event,
                                          BatchJobInstanceAdapter jobInstance,
                                          MultiMap<BatchTransactionContext, Record> records) {
    // One list of every record across all contexts; the payload is filled in this order, so
    // payload item n comes from record n of the records variable.
    List<Record> actualRecords = records.valuesList();
    List<Object> payload = new ArrayList<>(actualRecords.size());

    // Preserving mode keeps each record's full TypedValue, so each item keeps its own media type.
    if (preserveMimeTypes) {
      boolean allMimeTypesMatch = true;
      boolean firstRecord = true;
      MediaType itemsMediaType = null;

      for (Record record : actualRecords) {
        TypedValue recordPayload = record.getPayload();
        final MediaType recordType = recordPayload.getDataType().getMediaType();

        // The first record's media type, possibly null, is the reference, and every later record
        // is compared with it rather than with its neighbour; for types json, json, text, only the
        // third record mismatches, which clears allMimeTypesMatch and logs a warning, and each
        // further mismatch logs again.
        if (firstRecord) {
          itemsMediaType = recordType;
          firstRecord = false;
        } else if (!matches(itemsMediaType, recordType)) {
          allMimeTypesMatch = false;
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("Aggregator in step {} received records of mixed MediaTypes."
                + " Some DataWeave transformations may not work correctly. Please review the job's design",
                        step.getName());
          }
        }
        // Every record is added, whether its type matched or not.
        payload.add(recordPayload);
      }


      final Message.Builder messageBuilder = Message.builder(event.getMessage());
      // The list pairs the unmodifiable payload with the records it was built from.
      CollectionBuilder collectionBuilder =
          messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords),
                                         Object.class);

      DataType variableDataType = null;
      // An item media type is set only when every record agrees and that type is non-null; an
      // empty block or all-null types leave both the collection and the variable without one.
      if (allMimeTypesMatch && itemsMediaType != null) {
        collectionBuilder.itemMediaType(itemsMediaType);
        variableDataType = DataType.builder().collectionType(List.class).itemMediaType(itemsMediaType).build();
      }

      CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());
      if (variableDataType != null) {
        // The records variable gets a List data type with the same item media type, so it
        // describes its items as the payload does.
        eventBuilder.addVariable("records", actualRecords, variableDataType);
      } else {
        eventBuilder.addVariable("records", actualRecords);
      }

      return eventBuilder.build();
    } else {
      // Non-preserving mode keeps only the raw values and drops each record's data type.
      actualRecords.forEach(r -> payload.add(r.getPayload().getValue()));

      final Message.Builder messageBuilder = Message.builder(event.getMessage());
      CollectionBuilder collectionBuilder =
          messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords),
                                         Object.class);

      CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());
      // Here the records variable is added without an explicit data type.
      eventBuilder.addVariable("records", actualRecords);

      return eventBuilder.build();
    }
  }

  /**
   * Compares media types with null handling: two nulls match, exactly one null does not, and
   * otherwise MediaType.matches decides.
   */
  private boolean matches(MediaType m1, MediaType m2) {
    if (m1 == null && m2 == null) {
      return true;
    }
    if (m1 == null || m2 == null) {
      return false;
    }
    return m1.matches(m2);
  }

  @Override
  protected BatchProcessingTemplate makeProcessingTemplate(final MultiMap<BatchTransactionContext, Record> contexts,
                                                           Processor processor, MuleContext muleContext) {
    return new BatchProcessingTemplate(processor, getLocation(), muleContext.getFlowTraceManager(),
        muleContext.getStreamCloserService()) {

      // Captured once when the template is made; the success and error hooks both act on this
      // whole list.
      private final List<Record> records = contexts.valuesList();

      @Override
      protected void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent responseEvent) {
        matchPartialErrors(jobInstance, records, responseEvent);
      }

      @Override
      protected void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) {
        markError(jobInstance, records, e);
      }

      @Override
      protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent)
          throws MuleException {
        // Each context's records are passed to the recorder as a copy, before the superclass's own
        // finally step runs.
        for (Map.Entry<BatchTransactionContext, ? extends Collection<Record>> entry : contexts.toListValuesMap().entrySet()) {
          batchContextFlushRecorder.tryFlush(entry.getKey(), List.copyOf(entry.getValue()));
        }

        super.onFinally(jobInstance, originalEvent, resultEvent);
      }
    };
  }

  /**
   * Partial errors are matched first, and the aggregator-end notification is dispatched only if
   * matching does not throw; an exception from either step marks every record of the block in
   * error instead of propagating.
   */
  private void matchPartialErrors(BatchJobInstanceAdapter jobInstance, List<Record> records, CoreEvent event) {
    try {
      partialErrorMatcher.match(records, event);
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_END));
    } catch (Exception e) {
      markError(jobInstance, records, e);
    }
  }

  @Override
  public long size(BatchJobInstanceAdapter jobInstance) {
    // Adds the records the recorder still holds for the instance to the count the superclass
    // reports.
    return super.size(jobInstance) + batchContextFlushRecorder.size(jobInstance);
  }

  @Override
  public void flushAndForget(BatchJobInstanceAdapter jobInstance) {
    super.flushAndForget(jobInstance);
    try {
      // The recorder is flushed after the superclass; its checked MuleException is wrapped in an
      // unchecked MuleRuntimeException because this method declares none.
      batchContextFlushRecorder.flushAndForget(jobInstance);
    } catch (MuleException e) {
      throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Exception raised on flushing block records"), e);
    }
  }

}
