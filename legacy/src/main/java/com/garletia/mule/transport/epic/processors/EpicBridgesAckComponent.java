package com.garletia.mule.transport.epic.processors;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;

import com.garletia.mule.transport.epic.EpicBridgesValidationException;
import com.garletia.mule.transport.epic.HL7Encoding;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.ExceptionPayload;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.util.AttributeEvaluator;

/**
 * The <code>EpicBridgesAckComponent</code> creates an
 * Acknowledgement message for an incoming HL7 message which could potentially
 * contain an exception payload. The message doesn't have to necessarily be an
 * invalid one, because there are no message validation tasks performed in this
 * component. This component simply creates an Acknowledgement message with an ACK
 * code based on the variable set in the component
 */
public class EpicBridgesAckComponent implements Initialisable, MuleContextAware, MessageProcessor
{

	private static final Log LOG = LogFactory.getLog(EpicBridgesAckComponent.class);
	private static HapiContext hapiContext;
	
	private MuleContext muleContext;
	private AttributeEvaluator ackCode;

	static {
		hapiContext = EpicUtil.createHapiContextNoValidation();
	}
	
	/**
	 * With no ackCode set, nothing is initialised and process falls back to AA.
	 */
	public void initialise() throws InitialisationException
	{
		if (this.ackCode != null)
		{
			this.ackCode.initialize(this.muleContext.getExpressionManager());
		}
	}
	
	public MuleEvent process(MuleEvent event) throws MuleException
	{
		try
		{
			MuleMessage message = event.getMessage();
			//Get the incoming HL7 message
			Object hl7Payload = message.getPayload();
			// An exception payload set earlier in the flow supplies the error details for the ACK.
			ExceptionPayload exceptionPayload = message.getExceptionPayload();
			
			// The encoding is read before conversion so the ACK can be written back in the same
			// format as the incoming message.
			HL7Encoding msgEncoding = HL7FormatConverter.getHL7Encoding(hl7Payload);

			LOG.debug("ACK Component received message: " + hl7Payload);
			//Convert message to HAPI Object
			Message hl7Msg = HL7FormatConverter.toHAPIMessage(hl7Payload, hapiContext);

			HL7Exception hl7Exception = null;
			if (exceptionPayload != null ) {
				Throwable errorPayload = exceptionPayload.getException();
				if( errorPayload instanceof HL7Exception) {
					hl7Exception = (HL7Exception)errorPayload;
				}
				else if( errorPayload instanceof EpicBridgesValidationException ) {
					// A validation exception may hold several errors, but only the first is
					// carried in the ACK; a null or empty list gives an ACK with no error details.
					HL7Exception[] errors = ((EpicBridgesValidationException)errorPayload).getValidationErrors();
					if( errors != null && errors.length > 0 ) {
						hl7Exception = errors[0];
					}
				}
			}
						
			// The resolved value must exactly match an AcknowledgmentCode constant name, such as
			// "AE"; any other value throws IllegalArgumentException, which is then wrapped as a
			// MessagingException.
			AcknowledgmentCode acknowledgmentCode = (this.ackCode != null ? AcknowledgmentCode.valueOf(this.ackCode.resolveValue(message).toString()) : AcknowledgmentCode.AA );
			
			Message ack = hl7Msg.generateACK( acknowledgmentCode, hl7Exception);
			LOG.debug("ACK Component generated ACK Message: " + ack);
			//serialize message to the encoding of the original payload
			Object newPayload = HL7FormatConverter.convertEncoding(ack, msgEncoding, hapiContext);
			//Set the ACK Message
			event.getMessage().setPayload(newPayload);
		} catch (Exception e)
		{
			// Parse, enum and encoding failures all reach the caller as a MessagingException tied
			// to this event.
			throw new MessagingException(event, e);
		}

		return event;
	}

	/**
	 * Sets ACK code
	 * 
	 * @param ackCode
	 *            The Acknowledgment Code to set
	 */
	public void setAckCode(String ackCode)
	{
		this.ackCode = new AttributeEvaluator(ackCode);
	}

	public void setMuleContext(MuleContext context)
	{
		this.muleContext = context;
	}
}
