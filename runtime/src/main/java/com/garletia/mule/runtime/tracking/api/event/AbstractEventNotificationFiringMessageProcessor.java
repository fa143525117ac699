package com.garletia.mule.runtime.tracking.api.event;

import com.garletia.mule.runtime.tracking.internal.i18n.TrackingMessages;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mule.api.annotation.NoExtend;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.notification.EnrichedNotificationInfo;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses provide the specific {@link EventNotification} to be fired
 */
@NoExtend
public abstract class AbstractEventNotificationFiringMessageProcessor extends AbstractComponent implements Processor {

  private static final Logger LOGGER = LoggerFactory.getLogger("com.garletia.mule.runtime.tracking");

  @Inject
  protected ExtendedExpressionManager expressionManager;
  @Inject
  private NotificationDispatcher notificationFirer;

  /**
   * Creates and fire the specific {@link EventNotification} subclass and return the context event. On firing errors, no
   * exception is thrown but a warning is logged
   * 
   * @param event the event received
   * @return the event unmodified
   */
  @Override
  public final CoreEvent process(final CoreEvent event) throws MuleException {
    // Any failure while building or sending the notification, including expression errors, only
    // produces a warning; the flow carries on.
    try {
      notificationFirer.dispatch(createNotification(event));
    } catch (final Exception e) {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(TrackingMessages.exceptionWhileFiringEvent(EventNotification.class.getSimpleName(), event).toString(), e);
      }
    }
    return event;
  }

  /**
   * Creates next {@link EventNotification} for an {@link CoreEvent} with {@link EnrichedNotificationInfo}
   * 
   * @param event the event received
   * @return EventNotification to be fired
   */
  protected abstract EventNotification createNotification(final CoreEvent event);

  /**
   * The transaction id is trimmed and, if it is an expression, evaluated against the event; the
   * notification is tagged with this component's root container name.
   */
  protected final EventNotification createNotification(final CoreEvent muleEvent, final String name, final String transactionId,
                                                       final Map<String, String> metaDatas) {
    return new EventNotification(EnrichedNotificationInfo.createInfo(muleEvent, null, this),
                                 getLocation().getRootContainerName(), name,
                                 extractValue(StringUtils.trim(transactionId), muleEvent), metaDatas);
  }

  /**
   * Returns null for null input, the value itself when it is not an expression, and the evaluated
   * result otherwise.
   */
  protected final String extractValue(final String value, final CoreEvent event) {
    if (value == null) {
      return null;
    }

    try {
      if (!expressionManager.isExpression(value)) {
        return value;
      }
      return expressionManager.parse(value, event, getLocation());
    } catch (final Exception e) {
      if (LOGGER.isWarnEnabled()) {
        LOGGER.warn(TrackingMessages.exceptionWhileParsingValueExpression(value, event.getMessage()).toString(), e);
      }
      // If evaluation fails, the raw expression text is returned instead of failing, so a bad
      // expression still yields a notification.
      return value;
    }
  }

}
