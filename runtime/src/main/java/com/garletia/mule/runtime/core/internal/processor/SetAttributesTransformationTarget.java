package com.garletia.mule.runtime.core.internal.processor;

import org.mule.api.annotation.NoInstantiate;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * {@code ee:set-attributes}: the script's result becomes the message attributes.
 */
@NoInstantiate
public final class SetAttributesTransformationTarget extends BaseTransformationTarget {

  @Override
  public String getTargetName() {
    // Names the element in configuration error messages.
    return "set-attributes";
  }

  @Override
  public void process(CoreEvent.Builder eventBuilder, Message.Builder messageBuilder, ExpressionManagerSession expressionManager,
                      EventContext rootEventContext) {
    // The session holds the incoming event, so this script does not see a payload set by a sibling
    // target.
    messageBuilder.attributes(expressionManager.evaluate(getCompiledExpression()));
  }
}
