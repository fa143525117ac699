/*
 * Appends one segment to an HL7 payload. The payload is parsed into a HAPI message, and a new
 * segment is created either as an inserted repetition of a named segment or as a non-standard
 * segment. Its content is then parsed from the configured value, and the message is converted back
 * to the payload's encoding. Segment, name and repetition are attribute expressions evaluated
 * against each event's message. All three setters must run before initialise, because it
 * initialises every evaluator.
 */
package com.garletia.mule.transport.epic.processors;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.garletia.mule.transport.epic.HL7Encoding;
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

/**
 * <p>
 * The <code>EpicBridgesAppendSegment</code> appends a segment, either as a new
 * repetition or as a non-standard segment, to an HL7 message.
 * </p>
 */
public class EpicBridgesAppendSegment implements MessageProcessor, Initialisable, MuleContextAware
{

	private static final Log LOG = LogFactory.getLog(EpicBridgesAppendSegment.class);
	private static HapiContext hapiContext;
	
	static {
		hapiContext = EpicUtil.createHapiContextNoValidation();
	}
	
	protected MuleContext muleContext;

	/**
	 * Resolves to the segment content, which is either segment text or a HAPI Segment.
	 */
	private AttributeEvaluator segment;
	private AttributeEvaluator segmentName;
	private AttributeEvaluator repetition;
	/**
	 * False by default, which selects the repetition path in process.
	 */
	private boolean nonStandard = false;


	/**
	 * repetition is initialised even when nonStandard is true, so it must be configured in both
	 * modes.
	 */
	public void initialise() throws InitialisationException
	{
		this.segment.initialize(this.muleContext.getExpressionManager());
		this.segmentName.initialize(muleContext.getExpressionManager());
		this.repetition.initialize(muleContext.getExpressionManager());
	}

	public MuleEvent process(MuleEvent event) throws MuleException
	{
		MuleMessage message = event.getMessage();
		
		//Get the incoming HL7 message
		Object payload = message.getPayload();
		
		// The encoding is read before parsing, so the rewritten message can be produced in the
		// same form it arrived in.
		HL7Encoding msgEncoding = HL7FormatConverter.getHL7Encoding(payload);
		
		AbstractMessage hl7Payload;
		try {
			Message hl7Msg = HL7FormatConverter.toHAPIMessage(event.getMessage().getPayload(), hapiContext);
			hl7Payload = (AbstractMessage)hl7Msg;
		}
		catch( HL7Exception ex ) {
			throw new MessagingException(event, ex);
		}
		
		try
		{
			Segment newSegment;
			
			if( !getNonStandard() ) {
				// The resolved string is parsed as a zero-based index, so "1" inserts the new
				// segment as the second repetition. A non-numeric value throws
				// NumberFormatException, which escapes without being wrapped.
				String repetitionStr = (String)repetition.resolveValue(event.getMessage());
				newSegment = (Segment)hl7Payload.insertRepetition((String)segmentName.resolveValue(event.getMessage()), Integer.valueOf(repetitionStr));
			}
			else {
				// Add non-standard segment
				String nonStandardName = hl7Payload.addNonstandardSegment((String)segmentName.resolveValue(event.getMessage()));
				LOG.debug("Segment " + segmentName + " added as " + nonStandardName);
				
				// The segment is fetched back by the name that addNonstandardSegment returned, not
				// by the requested name.
				newSegment = (Segment)hl7Payload.get(nonStandardName);;
			}
			
			//Set the segment
			
			//To allow both a string segment and HAPI object to be passed as segment.
			Object segmentValue = segment.resolveValue(event.getMessage());
			// A Segment value is encoded to text and reparsed, so its content is copied into the
			// new segment rather than the object being attached. Any other type raises
			// IllegalArgumentException, which is not wrapped.
			if( segmentValue instanceof Segment) {
				newSegment.parse(((Segment)segmentValue).encode());
			}
			else if( segmentValue instanceof String ) {
				newSegment.parse((String)segmentValue);
			}
			else {
				throw new IllegalArgumentException("Unsupported type: " + segmentValue.getClass().getName() + " ; AppendSegment expects either XML/ER7 String or a HAPI Object");
			}
			
			Object newPayload = HL7FormatConverter.convertEncoding(hl7Payload, msgEncoding, hapiContext);
			
			// The payload is replaced only after every step succeeds, so a failure leaves the
			// event's payload unchanged.
			message.setPayload(newPayload);
		}
		catch (HL7Exception e)
		{
			throw new MessagingException(event, e);
		}
		
		return event;
	}

	/**
	 * Sets Segment to append
	 * 
	 * @param segment
	 *            The Segment to append
	 */
	public void setSegment(String segment)
	{
		this.segment = new AttributeEvaluator(segment);
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = new AttributeEvaluator(segmentName);
	}

	public void setRepetition(String repetition) {
		this.repetition = new AttributeEvaluator(repetition);
	}
	
	public boolean getNonStandard() {
		return this.nonStandard;
	}
	public void setNonStandard(boolean nonStandard) {
		this.nonStandard = nonStandard;
	}

	public void setMuleContext(MuleContext context)
	{
		this.muleContext = context;
	}
}
