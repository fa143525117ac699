/*
 * Evaluates the inherited expression in the supplied expression session and stores the result as a
 * flow variable, named through setVariableName, on the event being built. When the result is a
 * CursorProvider, it first passes through StreamingUtils with the streaming manager, which must be
 * set beforehand.
 */
package com.garletia.mule.runtime.core.internal.processor;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.api.util.StreamingUtils;

@NoInstantiate
public final class SetVariableTransformationTarget extends BaseTransformationTarget {

  private String name;
  private StreamingManager streamingManager;

  public void setVariableName(String name) {
    this.name = name;
  }

  @Override
  public String getTargetName() {
    return "set-variable";
  }

  @Override
  public void process(CoreEvent.Builder eventBuilder, Message.Builder messageBuilder,
                      ExpressionManagerSession expressionManager) {

    final TypedValue value = expressionManager.evaluate(getExpression());
    TypedValue evaluate = value;

    if (evaluate.getValue() instanceof CursorProvider) {
      // Builds an interim event from the builder only to give StreamingUtils context; the same
      // builder still receives the variable afterwards.
      evaluate = StreamingUtils.updateTypedValueForStreaming(evaluate, eventBuilder.build(), streamingManager);
    }

    eventBuilder.addVariable(name, evaluate.getValue(), evaluate.getDataType());
  }

  public void setStreamingManager(StreamingManager streamingManager) {
    this.streamingManager = streamingManager;
  }
}
