/*
 * Catch strategy that, before routing continues, replaces the failed message's payload with an HL7
 * acknowledgement in the same encoding as the incoming payload. It prefers a validation error
 * stored in the invocation property "HL7:ERR" over the thrown exception, maps that to an ACK code
 * (or uses the configured ackCode expression), and builds the ACK with HAPI when the payload
 * parses, or by string processing when it does not. If building the ACK fails, the original
 * payload is left in place. All instances share one static HapiContext.
 */
package com.garletia.mule.transport.epic;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

import com.garletia.mule.transport.epic.util.ACKGenerator;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.exception.CatchMessagingExceptionStrategy;
import org.mule.util.AttributeEvaluator;

public class EpicBridgesExceptionStrategy extends CatchMessagingExceptionStrategy
{

	/**
	 * Shared by every instance; its validation context is reset to no validation before each parse
	 * or conversion below.
	 */
	private static HapiContext hapiContext = EpicUtil.createHapiContextNoValidation();
	/**
	 * Optional expression; when set, its result replaces the default code in every branch, and it
	 * must be initialised in doInitialise before resolveValue is used.
	 */
	private AttributeEvaluator ackCode;

	@Override
	protected void
			doInitialise(MuleContext muleContext) throws InitialisationException
	{
		super.doInitialise(muleContext);

		if (this.ackCode != null)
		{
			this.ackCode.initialize(muleContext.getExpressionManager());
		}
	}

	@Override
	protected MuleEvent beforeRouting(Exception exception, MuleEvent event)
	{
		MuleMessage message = event.getMessage();
		Object hl7Payload = message.getPayload();
		// A non-null value here takes precedence over the thrown exception; the cast fails if the
		// property holds something that is not an Exception.
		Exception validationException = (Exception) message.getInvocationProperty("HL7:ERR");

		logger.debug("Received Message: " + hl7Payload.toString());

		// grab the encoding prior to transforming
		HL7Encoding defaultEncoding = HL7FormatConverter.getHL7Encoding(hl7Payload);

		// parse message to convert any previous format into the hapi format
		Message hl7Msg = null;
		// A parse failure leaves hl7Msg null, which selects the string-based ACK path below.
		try
		{
			hapiContext.setValidationContext(ValidationContextFactory.noValidation());
			hl7Msg = HL7FormatConverter.toHAPIMessage(hl7Payload, hapiContext);
		}
		catch (HL7Exception e)
		{
			logger.warn("Unable to convert message to default encoding; reverted to original", e);
		}

		// prioritize the validation errors over the mainException
		Throwable mainException = validationException != null ? validationException : exception;

		logger.debug("HLExceptionStrategy MainException is: " + mainException);
		AcknowledgmentCode acknowledgmentCode;
		HL7Exception hl7Exception;
		// Without ackCode: an HL7Exception gives AE and is reused; an
		// EpicBridgesValidationException gives AE wrapped; anything else, e.g. a
		// NullPointerException from the flow, gives AR wrapped as "Internal Error".
		if (mainException instanceof HL7Exception)
		{
			acknowledgmentCode = resolveAckCode(message, AcknowledgmentCode.AE);
			hl7Exception = (HL7Exception) mainException;
		}
		else if (mainException instanceof EpicBridgesValidationException)
		{
			acknowledgmentCode = resolveAckCode(message, AcknowledgmentCode.AE);
			hl7Exception = new HL7Exception("Epic Bridges Validation Exception", mainException);
		}
		else
		{
			acknowledgmentCode = resolveAckCode(message, AcknowledgmentCode.AR);
			hl7Exception = new HL7Exception("Internal Error", mainException);
		}

		try
		{
			Message ack;
			if (hl7Msg != null)
			{
				// the payload was parsed, so HAPI can generate the ACK message
				ack = hl7Msg.generateACK(acknowledgmentCode, hl7Exception);
			}
			else
			{
				// when we're unable to parse the message hl7 payload, so we simple use string processing to generate an ACK message
				String ackString = ACKGenerator.generateAckResponse(hl7Payload.toString(), "AR",
						"Unable to parse the incoming message; cause is: " + mainException.getMessage());

				// The string path always uses "AR", whatever acknowledgmentCode holds, and is
				// reparsed so convertEncoding receives a Message.
				ack = HL7FormatConverter.toHAPIMessage(ackString, hapiContext);
			}
			logger.debug("ExceptionStrategy generated ACK Message: " + ack);

			hapiContext.setValidationContext(ValidationContextFactory.noValidation());
			// Converted back to the encoding detected before parsing, so the reply matches the
			// format of the request.
			message.setPayload(HL7FormatConverter.convertEncoding(ack, defaultEncoding, hapiContext));
		}
		catch (Exception e)
		{
			logger.warn("Unable to generate ACK message!", e);

			// could not generate the ACK; set the original hl7Payload
			message.setPayload(hl7Payload);
		}

		// The parent continues handling with the payload now replaced by the ACK, or by the
		// original payload on failure.
		return super.beforeRouting(exception, event);
	}

	private AcknowledgmentCode
			resolveAckCode(MuleMessage message, AcknowledgmentCode defaultAckCode)
	{
		// The expression result must match a constant name such as "AE" or "AR"; otherwise valueOf
		// throws, and this call sits outside the try blocks.
		return this.ackCode != null
			? AcknowledgmentCode.valueOf(this.ackCode.resolveValue(message).toString())
			: defaultAckCode;
	}

	public AttributeEvaluator
			getAckCode()
	{
		return this.ackCode;
	}

	/**
	 * Must be set before initialisation, or the evaluator is never initialised against the
	 * expression manager.
	 */
	public void
			setAckCode(AttributeEvaluator ackCode)
	{
		this.ackCode = ackCode;
	}
}
