/*
 * Base for flow steps that publish an EventNotification through the Mule context and then pass the
 * event on unchanged. Subclasses choose the name, transaction id and meta-data by implementing the
 * one-argument createNotification. Both subclasses here delegate to the final four-argument
 * version, which resolves the transaction id against the message. setMuleContext must run before
 * initialise, which caches the expression manager that extractValue relies on.
 */
package com.garletia.mule.tracking.event;

import com.garletia.mule.tracking.i18n.TrackingMessages;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.AbstractAnnotatedObject;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.StringUtils;

public abstract class AbstractEventNotificationFiringMessageProcessor extends AbstractAnnotatedObject implements MessageProcessor, Initialisable, MuleContextAware {

	protected static final Log LOGGER = LogFactory.getLog("com.garletia.mule.tracking");

	protected MuleContext muleContext;
	protected ExpressionManager expressionManager;

	public final void initialise() throws InitialisationException {
		expressionManager = muleContext.getExpressionManager();
	}    

	public MuleEvent process(MuleEvent event) throws MuleException {
		// Any failure while building or firing the notification is logged at warn level and
		// swallowed, so tracking does not interrupt the flow; the same event is returned either
		// way.
		try {
			muleContext.fireNotification(createNotification(event));
		} catch (Exception e) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn(TrackingMessages.exceptionWhileFiringEvent(EventNotification.class.getSimpleName(), event), e);
			}
		}
		return event;
	}

	protected abstract EventNotification createNotification(MuleEvent event);

	/**
	 * The transaction id is trimmed before evaluation, so whitespace around an attribute value
	 * does not stop it being recognised as an expression.
	 */
	protected final EventNotification createNotification(MuleEvent event, String name, String transactionId, Map<String, String> metaDatas) {
		return new EventNotification(
				event, 
				this, 
				name, 
				extractValue(StringUtils.trim(transactionId), event.getMessage()),
				metaDatas);
	}

	/**
	 * Returns null for null input and the string itself when it is not a valid expression;
	 * otherwise it returns the expression evaluated against the message. If evaluation throws, the
	 * raw string is returned after a warning. For example, a plain order-42 comes back as
	 * order-42.
	 */
	protected final String extractValue(String value, MuleMessage message) {
		if(value == null) {
			return null;
		} else {
			try {
				if(!expressionManager.isExpression(value) || !expressionManager.isValidExpression(value)) {
					return value;
				} else {
					return expressionManager.parse(value, message);
				}
			} catch (Exception e) {
				if(LOGGER.isWarnEnabled()) {
					LOGGER.warn(TrackingMessages.exceptionWhileParsingValueExpression(value, message), e);
				}
				return value;
			}
		}
	}

	public final void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}
}
