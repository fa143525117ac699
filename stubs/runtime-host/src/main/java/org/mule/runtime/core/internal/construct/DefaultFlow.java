// Stand-in for the host flow engine (a plain flow of simple processors).
package org.mule.runtime.core.internal.construct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorInterceptor;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.interception.SourceInterceptor;
import org.mule.runtime.api.interception.SourceInterceptorFactory;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.PipelineMessageNotification;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.construct.Pipeline;
import org.mule.runtime.core.internal.component.DefaultComponentLocation;
import org.mule.runtime.core.internal.event.DefaultInterceptionEvent;
import org.mule.runtime.core.internal.notification.DefaultNotificationListenerRegistry;
import org.mule.runtime.core.internal.source.DefaultSchedulerMessageSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A flow of simple processors ({@code set-payload:<expr>}, {@code set-variable:<name>=<expr>}, {@code logger:<expr>})
 * started by a scheduler source. Each processor runs between the {@code before} and {@code after} calls of the
 * application's processor interceptors; the flow start is notified to the listeners and the source interceptors are
 * called when the flow ends.
 */
public class DefaultFlow implements Pipeline, Flow {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultFlow.class);

  private final String name;
  private final List<Processor> processors = new ArrayList<>();
  private final MuleExpressionLanguage expressionLanguage;
  private final DefaultNotificationListenerRegistry notificationRegistry;
  private final ComponentLocation location;
  private DefaultSchedulerMessageSource source;
  private MuleContext muleContext;
  private List<ProcessorInterceptorFactory> interceptorFactories = Collections.emptyList();
  private List<SourceInterceptorFactory> sourceInterceptorFactories = Collections.emptyList();

  public DefaultFlow(String name, List<String> processorDefinitions, MuleExpressionLanguage expressionLanguage,
                     DefaultNotificationListenerRegistry notificationRegistry) {
    this.name = name;
    this.expressionLanguage = expressionLanguage;
    this.notificationRegistry = notificationRegistry;
    this.location = new DefaultComponentLocation(name, null, identifier("flow", TypedComponentIdentifier.ComponentType.FLOW));
    for (int i = 0; i < processorDefinitions.size(); i++) {
      processors.add(new Processor(processorDefinitions.get(i).trim(), i));
    }
  }

  private static TypedComponentIdentifier identifier(String name, TypedComponentIdentifier.ComponentType type) {
    return new TypedComponentIdentifier(ComponentIdentifier.buildFromStringRepresentation("mule:" + name), type);
  }

  public void setMuleContext(MuleContext muleContext) {
    this.muleContext = muleContext;
  }

  @Override
  public MuleContext getMuleContext() {
    return muleContext;
  }

  public void setSource(DefaultSchedulerMessageSource source) {
    this.source = source;
  }

  public void setInterceptorFactories(List<ProcessorInterceptorFactory> interceptorFactories,
                                      List<SourceInterceptorFactory> sourceInterceptorFactories) {
    this.interceptorFactories = interceptorFactories;
    this.sourceInterceptorFactories = sourceInterceptorFactories;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Object getSource() {
    return source;
  }

  @Override
  public ComponentLocation getLocation() {
    return location;
  }

  /**
   * Runs one event through the flow on the calling thread.
   */
  public InterceptionEvent process(Message message) {
    DefaultInterceptionEvent event = new DefaultInterceptionEvent(message);
    notificationRegistry.fireNotification(new PipelineMessageNotification(event, this, PipelineMessageNotification.PROCESS_START));
    Optional<Throwable> failure = Optional.empty();
    for (Processor processor : processors) {
      List<ProcessorInterceptor> interceptors = new ArrayList<>();
      // Every factory is applied at every processor, unlike the runtime, which first asks the
      // factory's intercept(location) and skips locations it declines.
      interceptorFactories.forEach(factory -> interceptors.add(factory.get()));
      Map<String, ProcessorParameterValue> parameters = processor.parameters(event);
      // Only before and after are called here; the interceptor's around method never runs, unlike
      // the runtime.
      interceptors.forEach(interceptor -> interceptor.before(processor.location, parameters, event));
      Optional<Throwable> thrown = Optional.empty();
      try {
        processor.process(event);
      } catch (RuntimeException e) {
        thrown = Optional.of(e);
      }
      for (ProcessorInterceptor interceptor : interceptors) {
        interceptor.after(processor.location, event, thrown);
      }
      if (thrown.isPresent()) {
        failure = thrown;
        LOGGER.warn("Flow '{}' failed at {}", name, processor.location.getLocation(), thrown.get());
        break;
      }
    }
    // Only PROCESS_START is fired for the flow, unlike the runtime, which also fires
    // PROCESS_COMPLETE when the event leaves it.
    ComponentLocation sourceLocation = source == null ? location : source.getLocation();
    for (SourceInterceptorFactory factory : sourceInterceptorFactories) {
      SourceInterceptor interceptor = factory.get();
      // Called with an empty parameter map, unlike the runtime, which passes the source callback's
      // parameters.
      interceptor.beforeCallback(sourceLocation, Collections.emptyMap(), event);
      interceptor.afterCallback(sourceLocation, event, failure);
    }
    return event;
  }

  private final class Processor {

    private final String kind;
    private final String argument;
    private final ComponentLocation location;

    Processor(String definition, int index) {
      int colon = definition.indexOf(':');
      this.kind = colon < 0 ? definition : definition.substring(0, colon).trim();
      this.argument = colon < 0 ? "" : definition.substring(colon + 1).trim();
      this.location = new DefaultComponentLocation(name, "processors/" + index,
                                                   identifier(kind, TypedComponentIdentifier.ComponentType.OPERATION));
    }

    Map<String, ProcessorParameterValue> parameters(InterceptionEvent event) {
      String expression = kind.equals("set-variable") ? argument.substring(argument.indexOf('=') + 1).trim() : argument;
      String parameterName = kind.equals("logger") ? "message" : "value";
      return Map.of(parameterName, new ProcessorParameterValue() {

        @Override
        public String parameterName() { return parameterName; }

        @Override
        public String providedValue() { return expression; }

        @Override
        public Object resolveValue() {
          return expressionLanguage.evaluate(expression, event.asBindingContext()).getValue();
        }
      });
    }

    void process(InterceptionEvent event) {
      switch (kind) {
        case "set-payload":
          event.message(Message.builder(event.getMessage())
              .value(expressionLanguage.evaluate(argument, event.asBindingContext()).getValue()).build());
          break;
        case "set-variable":
          int equals = argument.indexOf('=');
          event.addVariable(argument.substring(0, equals).trim(),
                            expressionLanguage.evaluate(argument.substring(equals + 1), event.asBindingContext()).getValue());
          break;
        case "logger":
          LOGGER.info("{}: {}", location.getLocation(),
                      expressionLanguage.evaluate(argument.isEmpty() ? "payload" : argument, event.asBindingContext()).getValue());
          break;
        default:
          throw new IllegalStateException("Unknown processor: " + kind);
      }
    }
  }
}
