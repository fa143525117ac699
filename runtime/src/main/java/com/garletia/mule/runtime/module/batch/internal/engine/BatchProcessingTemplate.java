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
import org.reactivestreams.Publisher;

import reactor.core.publisher.Mono;

/**
 * Template that provides the basic behavior to process batch instances producing a {@link CoreEvent} in output.
 */
public abstract class BatchProcessingTemplate {

  /**
   * This is the wrapped processor with transaction context handling, not the one given to the
   * constructor.
   */
  private final ReactiveProcessor messageProcessor;
  private final StreamCloserService closer;
  private final FlowTraceManager flowTraceManager;

  public BatchProcessingTemplate(ReactiveProcessor messageProcessor, ComponentLocation location,
                                 FlowTraceManager flowTraceManager, StreamCloserService closer) {
    // Any transaction in the subscriber context is popped before the wrapped processor runs, and a
    // transaction scope for this location is pushed for downstream subscribers. contextWrite
    // applies upstream, so the later call takes effect first.
    this.messageProcessor = publisher -> Mono.from(publisher)
        .contextWrite(ReactorTransactionUtils.popTxFromSubscriberContext())
        .transform(messageProcessor)
        .contextWrite(ReactorTransactionUtils.pushTxToSubscriberContext(location.getLocation()));
    this.flowTraceManager = flowTraceManager;
    this.closer = closer;
  }

  /**
   * Processes a batch instance by invoking {@code messageProcessor} with the received {@code batchJobInstance}, and handles the
   * resulting error or confirms its success.
   *
   * @param jobInstance a {@link BatchJobInstanceAdapter} instance
   * @return a {@link CoreEvent} with the result of the processing to be persisted
   * @throws MuleException if an error occurs while processing the {@code batchJobInstance}
   */
  public CoreEvent process(BatchJobInstanceAdapter jobInstance, final CoreEvent event, final EventTracer<CoreEvent> coreEventTracer)
      throws MuleException {
    // The builder starts from the input event so the outer catch still has an event to pass if the
    // failure comes before processing.
    CoreEvent.Builder builder = CoreEvent.builder(event);
    // Stays null when before() or processing throws anything other than a MessagingException.
    // finally then skips the context success, and completion is reported on the input event.
    CoreEvent resultEvent = null;
    // Stays empty unless processing produced an event, so handleException in the outer catch can
    // get an empty error.
    Optional<org.mule.runtime.api.message.Error> errorOptional = Optional.empty();
    try {
      before(jobInstance, event);
      try {
        resultEvent = MessageProcessors.processToApply(event, messageProcessor);
      } catch (MessagingException me) {
        // The failing event and its error are recorded before rethrowing, so the outer catch hands
        // the processor's error, not the input's, to handleException.
        resultEvent = me.getEvent();
        builder = CoreEvent.builder(resultEvent);
        errorOptional = resultEvent.getError();
        // The rethrow is caught by the outer catch below, which calls handleException with this
        // failing event.
        throw me;
      }

      // A null result from processing falls back to the input event, so the rest of the method
      // always has a non-null event.
      if (resultEvent == null) {
        resultEvent = event;
      }

      builder = CoreEvent.builder(resultEvent);
      errorOptional = resultEvent.getError();
      if (errorOptional.isPresent()) {
        Throwable t = errorOptional.get().getCause();
        // Error causes that are not Exceptions, such as Errors, are wrapped in a BatchException,
        // since handleException only accepts Exception.
        Exception e = t instanceof Exception ? (Exception) t : new BatchException(t, jobInstance);
        handleException(jobInstance, e, errorOptional, resultEvent);
      } else {
        // If this throws after an OutputHandler write has failed, the builder's payload is already
        // null when the outer catch builds its event.
        handleSuccess(jobInstance, resultEvent, builder);
      }
    } catch (Exception e) {
      // An interrupt is rethrown as a DefaultMuleException instead of being handled as a job
      // failure, so interruption reaches the caller.
      if (e.getCause() instanceof InterruptedException) {
        // finally still runs before this reaches the caller.
        throw new DefaultMuleException(e.getCause());
      }
      // Also reached when handleSuccess or handleException throws; the builder then holds the
      // latest result event.
      handleException(jobInstance, e, errorOptional, builder.build());
    } finally {
      // Runs on every path, including the interrupt rethrow. The result event's context is then
      // completed and the span ended even when processing failed.
      onFinally(jobInstance, event, resultEvent);
      // If onFinally throws, this success call and the span end are skipped. Its exception then
      // replaces any exception already propagating.
      if (resultEvent != null) {
        ((BaseEventContext) resultEvent.getContext()).success();
      }
      // The event context is already completed at this point, so the current span is ended directly.
      coreEventTracer.endCurrentSpan(event);
    }

    // This is the processor's event even after a failure was handled. It is null when the failure
    // came before processing produced an event.
    return resultEvent;
  }

  /**
   * To be invoked in case the {@code jobInstance} executed successfully.
   *
   * @param jobInstance to be handled
   * @throws Exception if an error occurs while handling the success
   */
  protected void handleSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent resultEvent, CoreEvent.Builder builder)
      throws Exception {
    resolveOutputHandlerPayload(resultEvent, builder);
    onSuccess(jobInstance, builder.build());
  }

  /**
   * To be invoked in case the {@code jobInstance} executed with an exception.
   *
   * @param jobInstance to be handled
   * @param e exception to be handled
   * @throws MuleException if an error occurs while handling the failure
   */
  protected void handleException(BatchJobInstanceAdapter jobInstance, Exception e,
                                 Optional<org.mule.runtime.api.message.Error> errorOptional, final CoreEvent event)
      throws MuleException {
    // Passed to onException unchanged when the payload resolves; it is replaced only when
    // resolution fails.
    Exception toHandle = e;
    DefaultBatchError batchError = null;
    CoreEvent.Builder builder = CoreEvent.builder(event);
    try {
      // An OutputHandler payload is written to bytes before onException, so the failure is
      // recorded with a concrete payload.
      resolveOutputHandlerPayload(event, builder);
    } catch (Exception innerException) {
      // When the payload cannot be resolved, both the original exception and the resolution
      // failure are kept.
      toHandle = new BatchFailureHandlingException(e, innerException, jobInstance);
      // The handling failure is always typed BATCH_ERROR_TYPE, whatever the type of the original
      // error.
      DefaultBatchError batchErrorDuringHandling =
          DefaultBatchError.fromError(ErrorBuilder.builder(innerException).errorType(BatchErrorTypes.BATCH_ERROR_TYPE).build());
      // If the processing error exists, it stays the primary error and the handling failure is
      // attached to it; otherwise the handling failure becomes the error.
      if (errorOptional.isPresent()) {
        batchError = DefaultBatchError.fromError(errorOptional.get());
        batchError.setFailureDuringHandling(batchErrorDuringHandling);
      } else {
        batchError = batchErrorDuringHandling;
      }
    } finally {
      // Runs even if building the batch error throws, so onException is always invoked. It gets an
      // ErrorWrapperException only when a batch error was built, otherwise the original exception.
      toHandle = batchError == null ? toHandle : new ErrorWrapperException(batchError);
      onException(jobInstance, toHandle, builder.build());
    }
  }

  /**
   * Writes an OutputHandler payload fully into memory and sets the bytes on the builder; the event
   * itself is not changed. A handler that writes 10 bytes yields a 10-byte array payload.
   */
  protected void resolveOutputHandlerPayload(CoreEvent event, CoreEvent.Builder builder) throws Exception {
    Message message = event.getMessage();
    // Only OutputHandler payloads are materialised; any other payload leaves the builder as it is.
    if (message.getPayload().getValue() instanceof OutputHandler) {
      try {
        ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
        ((OutputHandler) message.getPayload().getValue()).write(event, payloadOutputStream);
        builder.message(Message.builder(message).value(payloadOutputStream.toByteArray()).build());
      } catch (Exception e) {
        // On a write failure the payload is set to null before rethrowing, so callers that keep
        // the builder never see a half-written payload.
        builder.message(Message.builder(message).nullValue().build());
        throw e;
      }
    }
  }

  /**
   * Invokes {@link FlowTraceManager#onFlowStart} with a notification info generated from the input event.
   *
   * @throws MuleException if the flow start notification fails
   */
  protected void before(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException {
    // The flow trace name joins job name and instance id; job "orders" with id "42" gives "orders
    // [jobId: 42]".
    flowTraceManager.onFlowStart(EnrichedNotificationInfo.createInfo(event, null, null),
                                 String.format("%s [jobId: %s]", jobInstance.getOwnerJobName(), jobInstance.getId()));
  }

  /**
   * Closes the payload stream of the result event, if any, and invokes
   * {@link FlowTraceManager#onFlowComplete(EnrichedNotificationInfo)}.
   *
   * @param jobInstance The process that is ending.
   * @param originalEvent The event that started the process.
   * @param resultEvent The event generated by the process as its result.
   * @throws MuleException if the flow complete notification fails
   */
  protected void onFinally(BatchJobInstanceAdapter jobInstance, CoreEvent originalEvent, CoreEvent resultEvent)
      throws MuleException {
    if (resultEvent != null) {
      // Closes the result payload stream; when processing produced nothing, only the completion
      // notification is sent.
      closer.closeStream(resultEvent.getMessage().getPayload().getValue());
    }

    // Completion is reported on the result event when there is one, else on the event that started
    // the process.
    flowTraceManager.onFlowComplete(EnrichedNotificationInfo.createInfo(resultEvent != null ? resultEvent : originalEvent, null, null));
  }

  /**
   * Invoked for each {@link BatchJobInstanceAdapter} whose processing ended with an exception.
   *
   * @param jobInstance
   * @throws MuleException
   */
  protected abstract void onException(BatchJobInstanceAdapter jobInstance, Exception e, CoreEvent event) throws MuleException;

  /**
   * Invoked for each {@link BatchJobInstanceAdapter} whose produced {@link CoreEvent} had an empty error.
   *
   * @param jobInstance
   * @throws MuleException
   */
  protected abstract void onSuccess(BatchJobInstanceAdapter jobInstance, CoreEvent event) throws MuleException;

}
