package com.garletia.mule.runtime.core.internal.processor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * {@code ee:transform}: evaluates every target's script against the incoming event (all targets see the same input) and
 * builds one resulting event with the new payload, attributes and variables.
 */
public class TransformMessageProcessor extends AbstractComponent implements Processor, Initialisable {

  private MessageTransformation messageTransformation;
  /**
   * Starts empty, so a transform without variables adds none.
   */
  private List<SetVariableTransformationTarget> variables = new ArrayList<>();

  @Inject
  private ExpressionLanguage expressionLanguage;

  @Inject
  private ExtendedExpressionManager expressionManager;

  @Override
  public void initialise() throws InitialisationException {
    try {
      // Every script is compiled here, so a bad script or a bad script/resource setting fails
      // initialisation, not the first event.
      for (TransformationTarget target : getTargets()) {
        target.initialize(expressionLanguage);
      }
    } catch (RuntimeException e) {
      // Configuration failures from the targets are unchecked; this ties them to this component.
      throw new InitialisationException(e, this);
    }
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    CoreEvent.Builder eventBuilder = CoreEvent.builder(event);
    Message.Builder messageBuilder = Message.builder(event.getMessage());
    // One session over the incoming event serves all targets, so each sees the same input. It is
    // closed before the new event is built.
    try (ExpressionManagerSession session = expressionManager.openSession(getLocation(), event, BindingContext.builder().build())) {
      for (TransformationTarget target : getTargets()) {
        // The order is payload, attributes, then variables, all writing to the same builders.
        target.process(eventBuilder, messageBuilder, session, event.getContext().getRootContext());
      }
    }
    return eventBuilder.message(messageBuilder.build()).build();
  }

  /**
   * A new list is built per call, in the fixed order above.
   */
  private List<TransformationTarget> getTargets() {
    List<TransformationTarget> targets = new ArrayList<>();
    if (messageTransformation != null) {
      if (messageTransformation.getPayloadTransformation() != null) {
        targets.add(messageTransformation.getPayloadTransformation());
      }
      if (messageTransformation.getAttributesTransformation() != null) {
        targets.add(messageTransformation.getAttributesTransformation());
      }
    }
    targets.addAll(variables);
    return targets;
  }

  public void setMessageTransformation(MessageTransformation messageTransformation) {
    this.messageTransformation = messageTransformation;
  }

  public void setVariables(List<SetVariableTransformationTarget> variables) {
    this.variables = variables;
  }
}
