package com.garletia.mule.runtime.tracking.internal.i18n;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Messages of the event tracking module.
 */
public final class TrackingMessages {

  private TrackingMessages() {}

  public static I18nMessage exceptionWhileFiringEvent(String action, CoreEvent event) {
    // Static text built from the event's toString; it is not looked up or translated.
    return createStaticMessage("Exception while firing " + action + " for event " + event);
  }

  public static I18nMessage exceptionWhileParsingValueExpression(String value, Message message) {
    // The expression text is quoted so leading or trailing spaces stay visible in the message.
    return createStaticMessage("Exception while evaluating expression '" + value + "' on message " + message);
  }
}
