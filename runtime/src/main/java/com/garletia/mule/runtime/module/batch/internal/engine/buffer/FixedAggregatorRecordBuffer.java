/*
 * Buffers records up to the fixed block size handed to the superclass and sends each flushed block
 * into the chain as a single collection payload, with the same records also exposed as the
 * "records" variable. With preserveMimeTypes set, items stay as TypedValues, and a shared media
 * type is declared on the collection and the variable only when every record agrees on it;
 * otherwise raw payload values are used and no item type is declared. The processing template
 * built here checks the response for partial errors on success and marks the whole block failed on
 * exception. In onFinally it routes the records onward, grouped by transaction context. forget
 * flushes pending records before the job instance's state is dropped.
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
import org.mule.runtime.api.message.Message;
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
 * Subclass which accepts a <b>block-size</b> attribute,
 * meaning that the size of each block that will be sent into the processing chain
 * is fixed and all blocks will respect such size
 *
 */
public class FixedAggregatorRecordBuffer extends AggregatorRecordBuffer {

  private static final Logger LOGGER = LoggerFactory.getLogger(FixedAggregatorRecordBuffer.class);

  private final boolean preserveMimeTypes;
  /**
   * Built from the step and exceptionsDisabled; used only after the chain succeeds, to find
   * records that failed individually.
   */
  private final PartialErrorMatcher partialErrorMatcher;

  public FixedAggregatorRecordBuffer(int blockSize, boolean preserveMimeTypes, BatchEngine batchEngine, BatchStepAdapter step,
                                     Processor chain,
                                     ComponentLocation location, NotificationDispatcher notificationDispatcher,
                                     MuleContext muleContext, EventTracer<CoreEvent> coreEventTracer, boolean exceptionsDisabled) {
    // The buffer name is derived from the step name, e.g. step "load" gives
    // "batch-step-load-fixed-aggregator-buffer".
    super(String.format("batch-step-%s-fixed-aggregator-buffer", step.getName()), blockSize, batchEngine, step, chain,
          location, notificationDispatcher, muleContext, coreEventTracer, exceptionsDisabled);
    this.preserveMimeTypes = preserveMimeTypes;
    partialErrorMatcher = new PartialErrorMatcher(step, exceptionsDisabled);
  }

  @Override
  public void forget(BatchJobInstanceAdapter jobInstance) {
    // Flushing first means records still buffered for the job instance go through the chain before
    // super.forget discards its state; both calls sit inside the block synchronized on
    // getHolderLock().
    synchronized (getHolderLock()) {
      flush(jobInstance);
      super.forget(jobInstance);
    }
  }

  @Override
  protected CoreEvent configureChainEvent(CoreEvent event,
                                          BatchJobInstanceAdapter jobInstance,
                                          MultiMap<BatchTransactionContext, Record> records) {
    List<Record> actualRecords = records.valuesList();
    final List<Object> payload = new ArrayList<>(actualRecords.size());

    if (preserveMimeTypes) {
      boolean allMimeTypesMatch = true;
      boolean firstRecord = true;

      MediaType itemsMediaType = null;

      for (Record record : actualRecords) {
        final TypedValue recordPayload = record.getPayload();
        MediaType recordType = recordPayload.getDataType().getMediaType();

        // The first record's media type is the reference for the rest; e.g. JSON, JSON, CSV turns
        // allMimeTypesMatch false at the third record. The loop does not stop there, so a warning
        // is logged for each record that does not match.
        if (firstRecord) {
          itemsMediaType = recordType;
          firstRecord = false;
        } else if (!matches(itemsMediaType, recordType)) {
          allMimeTypesMatch = false;
          if (LOGGER.isWarnEnabled()) {
            LOGGER.warn("Aggregator in step {} received records of mixed MediaTypes. "
                + "Some DataWeave transformations may not work correctly. Please review the job's design", step.getName());
          }
        }

        payload.add(recordPayload);
      }

      Message.Builder messageBuilder = Message.builder(event.getMessage());
      Message.CollectionBuilder collectionBuilder =
          messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords),
                                         Object.class);
      DataType variableDataType = null;

      // itemsMediaType is null when the block is empty or when every record has a null media type
      // (two nulls count as matching), and in both cases no item media type is declared.
      if (allMimeTypesMatch && itemsMediaType != null) {
        collectionBuilder.itemMediaType(itemsMediaType);
        variableDataType = DataType.builder().collectionType(List.class).itemMediaType(itemsMediaType).build();
      }

      CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());

      if (variableDataType != null) {
        // The variable gets a List data type with the shared item media type, so expressions
        // reading "records" see the same type as the payload items.
        eventBuilder.addVariable("records", actualRecords, variableDataType);
      } else {
        eventBuilder.addVariable("records", actualRecords);
      }

      return eventBuilder.build();
    } else {
      // Only the raw values are kept here, so per-record media types are lost and the variable is
      // added without an explicit data type.
      actualRecords.forEach(r -> payload.add(r.getPayload().getValue()));

      Message.Builder messageBuilder = Message.builder(event.getMessage());
      Message.CollectionBuilder collectionBuilder =
          messageBuilder.collectionValue(new ImmutableRecordAwareList(Collections.unmodifiableList(payload), actualRecords),
                                         Object.class);
      CoreEvent.Builder eventBuilder = CoreEvent.builder(event).message(collectionBuilder.build());
      eventBuilder.addVariable("records", actualRecords);
      return eventBuilder.build();
    }
  }

  /**
   * Two null media types match and a single null does not; otherwise the comparison is left to
   * MediaType.matches.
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

      // The record list is taken once, when the template is built, and that same list is used by
      // onSuccess and onException.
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
        // Records are routed once per transaction context; e.g. a block of three records from
        // context A and two from context B gives two calls, each with a fresh unmodifiable copy.
        // This happens before super.onFinally.
        for (Map.Entry<BatchTransactionContext, ? extends Collection<Record>> entry : contexts.toListValuesMap().entrySet()) {
          BatchTransactionContext ctx = entry.getKey();
          // Route the records in the context of their transaction context.
          batchEngine.updateStatisticsAndRoute(ctx, List.copyOf(entry.getValue()));
        }
        super.onFinally(jobInstance, originalEvent, resultEvent);
      }
    };
  }

  private void matchPartialErrors(BatchJobInstanceAdapter jobInstance, List<Record> records, CoreEvent event) {
    try {
      // If match throws, the whole block is marked failed through markError and
      // STEP_AGGREGATOR_END is not dispatched.
      partialErrorMatcher.match(records, event);
      notificationDispatcher.dispatch(new BatchNotification(jobInstance, step, BatchNotification.STEP_AGGREGATOR_END));
    } catch (Exception e) {
      markError(jobInstance, records, e);
    }
  }


}
