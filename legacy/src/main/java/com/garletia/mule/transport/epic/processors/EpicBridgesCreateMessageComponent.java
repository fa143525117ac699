package com.garletia.mule.transport.epic.processors;

import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.Version;
import ca.uhn.hl7v2.model.Message;

import com.garletia.mule.transport.epic.HL7Encoding;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.AttributeEvaluator;

/**
 * <p>
 * The <code>EpicBridgesCreateMessageComponent</code> replaces the payload with a
 * new HL7 message of the configured message type, trigger event and version
 * (2.5.1 unless set), its MSH header filled in, in the configured encoding (ER7
 * unless set).
 * </p>
 */
public class EpicBridgesCreateMessageComponent implements MessageProcessor, Initialisable, MuleContextAware
{
	private static HapiContext hapiContext;

	static {
		hapiContext = EpicUtil.createHapiContextNoValidation();
	}

	protected MuleContext muleContext;

	private AttributeEvaluator messageType;
	private AttributeEvaluator triggerEvent;
	/**
	 * Version and encoding have defaults; messageType and triggerEvent have none, so both must be
	 * set before initialise runs.
	 */
	private AttributeEvaluator version = new AttributeEvaluator(Version.V251.getVersion());
	private AttributeEvaluator hl7Encoding = new AttributeEvaluator(HL7Encoding.ER7.toString());

	/**
	 * Every evaluator needs the expression manager before process can resolve it against a
	 * message.
	 */
	public void initialise() throws InitialisationException
	{
		this.messageType.initialize(muleContext.getExpressionManager());
		this.triggerEvent.initialize(muleContext.getExpressionManager());
		this.version.initialize(muleContext.getExpressionManager());
		this.hl7Encoding.initialize(muleContext.getExpressionManager());
	}

	public MuleEvent process(MuleEvent event) throws MuleException
	{
		try
		{
			// Each attribute is resolved per message, so expressions can take the type, trigger
			// event and version from the event.
			Message hl7Msg = hapiContext.newMessage((String) this.messageType.resolveValue(event.getMessage()),
					(String) this.triggerEvent.resolveValue(event.getMessage()),
					Version.versionOf((String) this.version.resolveValue(event.getMessage())));
			// valueOf accepts only an exact constant name such as "ER7"; any other value throws,
			// and the catch below wraps it.
			HL7Encoding encoding = HL7Encoding.valueOf((String) this.hl7Encoding.resolveValue(event.getMessage()));

			event.getMessage().setPayload(HL7FormatConverter.convertEncoding(hl7Msg, encoding, hapiContext));
		} catch (Exception e)
		{
			// Any failure, including a resolved value that is not a String, becomes a
			// MessagingException tied to the event.
			throw new MessagingException(event, e);
		}
		return event;
	}

	/**
	 * Each setter builds a new evaluator, which is usable only after initialise.
	 */
	public void setMessageType(String messageType)
	{
		this.messageType = new AttributeEvaluator(messageType);
	}

	public void setTriggerEvent(String triggerEvent)
	{
		this.triggerEvent = new AttributeEvaluator(triggerEvent);
	}

	public void setVersion(String version)
	{
		this.version = new AttributeEvaluator(version);
	}

	public void setHl7Encoding(String hl7Encoding)
	{
		this.hl7Encoding = new AttributeEvaluator(hl7Encoding);
	}

	public void setMuleContext(MuleContext context)
	{
		this.muleContext = context;
	}
}
