package com.garletia.mule.runtime.core.internal.processor;

import org.mule.runtime.api.el.CompiledExpression;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.el.ExpressionManagerSession;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * One output of {@code ee:transform}: a script, given inline or as a resource, whose result goes to the payload, the
 * attributes or a variable of the resulting event.
 */
public interface TransformationTarget {

  /**
   * Compiles the script once, before any event.
   */
  void initialize(ExpressionLanguage expressionLanguage);

  /**
   * Evaluates the script in the session and puts its result in the event or message under construction.
   */
  void process(CoreEvent.Builder eventBuilder, Message.Builder messageBuilder, ExpressionManagerSession expressionManager,
               EventContext rootEventContext);

  /**
   * The element name shown in configuration error messages.
   */
  String getTargetName();

  void setScript(String script);

  String getScript();

  String getResource();

  void setResource(String resource);

  /**
   * The script text; in the base class the same as getScript.
   */
  String getExpression();

  /**
   * Null until initialize has run.
   */
  CompiledExpression getCompiledExpression();
}
