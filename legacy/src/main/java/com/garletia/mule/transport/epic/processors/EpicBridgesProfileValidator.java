/*
 * Checks an HL7 payload against a conformance profile chosen by a message type expression
 * evaluated for each event. The payload must be a String or a HAPI Message; it is parsed, the type
 * is mapped to a profile file loaded from the classpath, and HAPI's DefaultValidator compares the
 * two. Conformance errors do not fail the event, while a wrong payload type, an empty type, a
 * profile that fails to load or a validator error each throws MessagingException. setMessageType
 * must run before initialise.
 */
package com.garletia.mule.transport.epic.processors;

import ca.uhn.hl7v2.ErrorCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.conf.check.DefaultValidator;
import ca.uhn.hl7v2.conf.parser.ProfileParser;
import ca.uhn.hl7v2.conf.spec.RuntimeProfile;
import ca.uhn.hl7v2.model.Message;

import com.garletia.mule.transport.epic.EpicBridgesValidationException;
import com.garletia.mule.transport.epic.util.EpicProfileFileName;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.mule.util.StringUtils;

/**
 * <p>
 * The <code>EpicBridgesProfileValidator</code> is intended for use when the
 * message needs to be validated against a conformance profile.
 * </p>
 */
public class EpicBridgesProfileValidator implements Initialisable, MessageProcessor, MuleContextAware
{
	private static final Log LOG = LogFactory.getLog(EpicBridgesProfileValidator.class);
	protected MuleContext muleContext;
	private static HapiContext hapiContext;

	static {
		hapiContext = EpicUtil.createHapiContextNoValidation();
	}

	/**
	 * Resolves for each event to the name used to pick the profile file; an empty result fails the
	 * event.
	 */
	private AttributeEvaluator messageType;

	public void initialise() throws InitialisationException {
		this.messageType.initialize(this.muleContext.getExpressionManager());
	}

	public MuleEvent process(MuleEvent muleEvent) throws MuleException
	{
		MuleMessage message = muleEvent.getMessage();

		//Get the incoming HL7 message
		Object payload = message.getPayload();

		// Every other payload type, such as a byte array, is rejected with an
		// UNSUPPORTED_MESSAGE_TYPE HL7Exception.
		if( payload instanceof String || payload instanceof Message ) 
		{
			//Convert message to HAPI Object
			Message hl7Msg;
			try {
				hl7Msg = HL7FormatConverter.toHAPIMessage(payload, hapiContext);
			}
			catch( HL7Exception ex ) {
				throw new MessagingException(muleEvent, ex);
			}

			//Get Event Type
			String eventType = (String) this.messageType.resolveValue(message);
			if(StringUtils.isEmpty(eventType)) {
				EpicBridgesValidationException ex = new EpicBridgesValidationException("Message and Event Type not selected in the validator configuration.", null);
				throw new MessagingException(muleEvent, ex);
			}
			else {
				// This lookup sits outside any try block, so whatever it throws for an unmapped
				// type is not wrapped here.
				String profileFileName = EpicProfileFileName.valueOf(eventType).getFileName();
				
				// A new parser and profile are loaded for every event, and nothing is cached
				// between events.
				ProfileParser profileParser = new ProfileParser(false);

				LOG.debug("Loading conformance profile " + profileFileName);

				RuntimeProfile rtp = null;
				try {
					rtp = profileParser.parseClasspath(profileFileName);
				} catch (Exception profileLoadException) {
					LOG.warn("Unable to load profile from classpath: " + eventType );
					throw new MessagingException(muleEvent, profileLoadException);
				}
              
				DefaultValidator validator = new DefaultValidator(hapiContext);
				try
				{
					// Validation runs against the profile's message definition. A null or empty
					// result means the message conforms, and nothing is recorded.
					HL7Exception[] exceptions = validator.validate(hl7Msg, rtp.getMessage());
					if ( exceptions != null && exceptions.length > 0 )
					{
						EpicBridgesValidationException ex = new EpicBridgesValidationException("Invalid message!", exceptions);

						// The ack component in this package reads errors from the message's
						// exception payload, not from this invocation property.
						LOG.warn("Message validated, found errors: " + ex.getValidationErrorsAsString());

						// Validation errors are kept as an invocation property instead of failing the event
						message.setInvocationProperty("HL7:ERR", ex);
					}
				}
				catch( Exception profileValidationException ) 
				{
					// Every exception raised while validating or recording the errors is logged
					// and wrapped in a MessagingException.
					LOG.warn("Unable to validate message!" + profileValidationException.getMessage());
					throw new MessagingException(muleEvent, profileValidationException);
				}
			}
		}
		else 
		{
			final HL7Exception ex = new HL7Exception("Invalid Message not a valid ER7 or HAPI message", ErrorCode.UNSUPPORTED_MESSAGE_TYPE);
			throw new MessagingException(muleEvent, ex);
		}
		
		return muleEvent;
	}

	public void setMuleContext(MuleContext muleContext) {
		this.muleContext = muleContext;
	}

	public  void setMessageType(String messageType) {
		this.messageType = new AttributeEvaluator(messageType);
	}

}
