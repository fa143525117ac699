/*
 * Runs one batch job instance's flow for an event and routes the outcome to subclass hooks.
 * process signals flow start through before, runs the wrapped processor, then passes the result to
 * handleSuccess or the failure to handleException, which both resolve an OutputHandler payload
 * into bytes before calling onSuccess or onException. In finally, onFinally closes the result
 * payload's stream and signals flow completion, then the result's event context, when present, is
 * marked successful and the tracing span ended.
 */
package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.exception.BatchException;
import com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes;
import com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError;
import com.garletia.mule.runtime.module.batch.internal.exception.BatchFailureHandlingException;
import com.garletia.mule.runtime.module.batch.internal.exception.ErrorWrapperException;

import java.io.ByteArrayOutputStream;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.message.OutputHandler;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.streaming.StreamCloserService;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.internal.util.rx.ReactorTransactionUtils;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.mule.runtime.core.privileged.processor.MessageProcessors;
import org.mule.runtime.tracer.api.EventTracer;

import reactor.core.publisher.Mono;

/**
 * Template which supports to handle the flow processing of a Batch Job
 */
public abstract class BatchProcessingTemplate {

  private final ReactiveProcessor messageProcessor;
  private final StreamCloserService closer;
  private final FlowTraceManager flowTraceManager;

  public BatchProcessingTemplate(ReactiveProcessor processor, ComponentLocation location, FlowTraceManager flowTraceManager,
                                 StreamCloserService streamCloser) {
    // Reactor applies contextWrite from the bottom up, so the push for this location's transaction
    // is what processor sees, while the pop applies only upstream of it.
    this.messageProcessor = pub -> Mono.from(pub)
        .contextWrite(ReactorTransactionUtils.popTxFromSubscriberContext())
        .transform(processor)
        .contextWrite(ReactorTransactionUtils.pushTxToSubscriberContext(location.getLocation()));
    this.flowTraceManager = flowTraceManager;
    this.closer = streamCloser;
  }


  /**
   * Returns the result event after success or a handled failure, or null if before fails since no
   * result exists yet; an interrupted cause is rethrown as DefaultMuleException instead of being
   * handled.
   */
  public CoreEvent process(BatchJobInstanceAdapter jobInstance, final CoreEvent event,
                           final EventTracer<CoreEvent> coreEventTracer)
      throws MuleException {
    // Starts from the input event so a failure in before still leaves handleException an event to
    // build from.
    CoreEvent.Builder builder = CoreEvent.builder(event);
    CoreEvent resultEvent = null;
    Optional<org.mule.runtime.api.message.Error> errorOptional = Optional.empty();
    try {
      before(jobInstance, event);
      try {
        resultEvent = MessageProcessors.processToApply(event, messageProcessor);
      } catch (MessagingException me) {
        // Capturing the failing event and its error before rethrowing lets the outer catch hand
        // both to handleException and lets finally complete that event.
        resultEvent = me.getEvent();
        builder = CoreEvent.builder(resultEvent);
        errorOptional = resultEvent.getError();
        throw me;
      }
      if (resultEvent == null) {
        resultEvent = event;
      }
      builder = CoreEvent.builder(resultEvent);
      errorOptional = resultEvent.getError();
      if (errorOptional.isPresent()) {
        Throwable t = errorOptional.get().getCause();
        // A cause that is not an Exception, such as a java.lang.Error, is wrapped in
        // BatchException so handleException always receives an Exception.
        Exception e = t instanceof Exception ? ((Exception) t) : new BatchException(t, jobInstance);
        handleException(jobInstance, e, errorOptional, resultEvent);
      } else {
        handleSuccess(jobInstance, resultEvent, builder);
      }
    } catch (Exception e) {
      // Interruption skips failure handling; other failures, including one from resolving an
      // OutputHandler payload in handleSuccess, are handled with the builder's current event,
      // which after such a resolution failure has a null payload.
      if (e.getCause() instanceof InterruptedException) {
        throw new DefaultMuleException(e.getCause());
      } else {
        handleException(jobInstance, e, errorOptional, builder.build());
      }
      return resultEvent;
    } finally {
      onFinally(jobInstance, event, resultEvent);
      if (resultEvent != null) {
        ((BaseEventContext) resultEvent.getContext()).success();
      }
      coreEventTracer.endCurrentSpan(event);
    }

    return resultEvent;
  }

  protected void handleSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent resultEvent, CoreEvent.Builder builder)
      throws Exception {
    resolveOutputHandlerPayload(resultEvent, builder);
    onSuccess(jobInstance, builder.build());
  }

  /**
   * If resolving the payload fails, that failure becomes a BatchError of BATCH_ERROR_TYPE and
   * onException receives an ErrorWrapperException around the resulting BatchError instead of e.
   */
  protected void handleException(BatchJobInstanceAdapter jobInstance, Exception e,
                                 Optional<org.mule.runtime.api.message.Error> errorOptional,
                                 final CoreEvent event)
      throws MuleException {
    Exception toHandle = e;
    DefaultBatchError batchError = null;
    CoreEvent.Builder builder = CoreEvent.builder(event);

    try {
      resolveOutputHandlerPayload(event, builder);
    } catch (Exception innerException) {
      toHandle = new BatchFailureHandlingException(e, innerException, jobInstance);
      DefaultBatchError batchErrorDuringHandling =
          DefaultBatchError
              .fromError(ErrorBuilder.builder(innerException).errorType(BatchErrorTypes.BATCH_ERROR_TYPE).build());
      // With an original error, that error is reported and the handling failure is attached to it;
      // without one, the handling failure is reported alone.
      if (errorOptional.isPresent()) {
        batchError = DefaultBatchError.fromError(errorOptional.get());
        batchError.setFailureDuringHandling(batchErrorDuringHandling);
      } else {
        batchError = batchErrorDuringHandling;
      }
    } finally {
      toHandle = batchError != null ? new ErrorWrapperException(batchError) : toHandle;
      // The inner exception is not rethrown, so onException is still called, with a null payload
      // if resolution failed.
      onException(jobInstance, toHandle, builder.build());
    }
  }

  protected void resolveOutputHandlerPayload(CoreEvent event, CoreEvent.Builder builder) throws Exception {
    Message message = event.getMessage();
    // An OutputHandler payload is written fully into memory and replaced by the byte array; any
    // other payload leaves builder untouched.
    if (message.getPayload().getValue() instanceof OutputHandler) {
      try {
        ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
        ((OutputHandler) message.getPayload().getValue()).write(event, payloadOutputStream);
        builder.message(Message.builder(message).value(payloadOutputStream.toByteArray()).build());
      } catch (Exception e) {
        // If the payload output can't be resolved, reset the payload to null before rethrowing.
        builder.message(Message.builder(message).nullValue().build());
        throw e;
      }
    }
  }

  protected void before(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException {
    // The reported flow name is the job name plus instance id, e.g. job orders with id 7 gives
    // orders [jobId: 7].
    flowTraceManager.onFlowStart(EnrichedNotificationInfo.createInfo(event, null, null),
                                 String.format("%s [jobId: %s]", jobInstance.getOwnerJobName(), jobInstance.getId()));
  }

  protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent)
      throws MuleException {
    // Without a result event nothing is closed and completion is reported for the original event.
    if (resultEvent != null) {
      closer.closeStream(resultEvent.getMessage().getPayload().getValue());
    }
    flowTraceManager.onFlowComplete(EnrichedNotificationInfo.createInfo(resultEvent != null ? resultEvent : originalEvent,
                                                                        null, null));
  }

  protected abstract void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException;

  protected abstract void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException;

}
