// Stand-in for the runtime host's MessageProcessors: the flow engine.
package org.mule.runtime.core.privileged.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.processor.Processor;
import org.mule.runtime.core.api.processor.ReactiveProcessor;
import org.mule.runtime.core.api.processor.strategy.ProcessingStrategy;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;
import org.mule.runtime.core.privileged.processor.chain.MessageProcessorChain;
import org.mule.runtime.tracer.api.component.ComponentTracer;
import reactor.core.publisher.Mono;
/** The flow engine's plain form: a chain runs its processors one after another on the calling thread. */
public final class MessageProcessors {
  /**
   * Always empty in this stub, unlike the runtime, which finds the processing strategy of the flow
   * that holds the component.
   */
  public static Optional<ProcessingStrategy> getProcessingStrategy(ConfigurationComponentLocator locator, Component component) {
    return Optional.empty();
  }
  public static MessageProcessorChain newChain(Optional<ProcessingStrategy> strategy, List<Processor> processors) {
    return newChain(strategy, processors, null, null);
  }
  /**
   * The strategy, location and tracer are ignored here, while the runtime's chain applies the
   * strategy.
   */
  public static MessageProcessorChain newChain(Optional<ProcessingStrategy> strategy, List<Processor> processors,
                                               String location, ComponentTracer<CoreEvent> tracer) {
    final List<Processor> chain = new ArrayList<>(processors);
    return new MessageProcessorChain() {
      public CoreEvent process(CoreEvent event) throws MuleException {
        CoreEvent current = event;
        for (Processor p : chain) {
          // each processor runs in its reactive form, as the flow engine applies it
          current = processToApply(current, p);
          if (current == null) { return null; }
        }
        return current;
      }
      private org.mule.runtime.core.api.MuleContext muleContext;
      public List<Processor> getMessageProcessors() { return chain; }
      public void setMuleContext(org.mule.runtime.core.api.MuleContext muleContext) { this.muleContext = muleContext; }
      public void initialise() throws InitialisationException { for (Processor p : chain) { LifecycleUtils.initialiseIfNeeded(p, muleContext); } }
      public void start() throws MuleException { for (Processor p : chain) { LifecycleUtils.startIfNeeded(p); } }
      public void stop() throws MuleException { for (Processor p : chain) { LifecycleUtils.stopIfNeeded(p); } }
      public void dispose() { for (Processor p : chain) { LifecycleUtils.disposeIfNeeded(p, org.slf4j.LoggerFactory.getLogger(MessageProcessors.class)); } }
    };
  }
  /** Runs the processor on one event and waits for its result. */
  public static CoreEvent processToApply(CoreEvent event, ReactiveProcessor processor) throws MuleException {
    try {
      return Mono.from(processor.apply(Mono.just(event))).block();
    } catch (RuntimeException e) {
      // a processor's failure reaches here wrapped by the reactive operators; the MessagingException inside carries
      // the event with its error
      for (Throwable c = e; c != null && c != c.getCause(); c = c.getCause()) {
        if (c instanceof MessagingException) {
          throw (MessagingException) c;
        }
      }
      throw toMessagingException(event, reactor.core.Exceptions.unwrap(e));
    }
  }
  /** A failure as the flow engine reports it: the event gets an error built from the cause. */
  public static MessagingException toMessagingException(CoreEvent event, Throwable t) {
    if (t instanceof MessagingException) { return (MessagingException) t; }
    CoreEvent withError = CoreEvent.builder(event).error(ErrorBuilder.builder(t).build()).build();
    return new MessagingException(withError, t);
  }
}
