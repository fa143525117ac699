/*
 * Sets a flow variable from the target's compiled expression. process evaluates the expression in
 * the given session. When the value is a cursor provider, it first passes through StreamingUtils
 * with the root event context and the streaming manager, then is added under the configured
 * variable name.
 */
package com.garletia.mule.runtime.core.internal.processor;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.core.internal.streaming.StreamingUtils;

@NoInstantiate
public final class SetVariableTransformationTarget extends BaseTransformationTarget {

  private String name;
  private StreamingManager streamingManager;

  public void setVariableName(String name) {
    this.name = name;
  }

  @Override
  public String getTargetName() {
    // The base class puts this name into its configuration error messages.
    return "set-variable";
  }

  @Override
  public void process(CoreEvent.Builder eventBuilder, Message.Builder messageBuilder, ExpressionManagerSession expressionManager, EventContext rootEventContext) {
    TypedValue evaluate = expressionManager.evaluate(getCompiledExpression());
    // Only cursor-provider values need the streaming manager, so it must be set before process
    // whenever the expression can yield a stream.
    if (evaluate.getValue() instanceof CursorProvider) {
      evaluate = StreamingUtils.updateTypedValueForStreaming(evaluate, rootEventContext, streamingManager);
    }
    eventBuilder.addVariable(name, evaluate);
  }

  public void setStreamingManager(StreamingManager streamingManager) {
    this.streamingManager = streamingManager;
  }
}
