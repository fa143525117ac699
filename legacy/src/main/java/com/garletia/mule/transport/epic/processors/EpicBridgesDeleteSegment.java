/*
 * Clears segments in an HL7 payload. The payload is parsed into a HAPI message, the named segment
 * is emptied in one repetition or in every repetition, and the message is converted back to the
 * encoding the payload arrived in. Segment name and repetition are attribute expressions resolved
 * for each event, and both setters must run before initialise, which initialises both.
 */
package com.garletia.mule.transport.epic.processors;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.garletia.mule.transport.epic.HL7Encoding;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.apache.commons.lang.StringUtils;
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
 * The <code>EpicBridgesDeleteSegment</code> clears one repetition, or all
 * repetitions ("*"), of a segment in an HL7 message.
 * </p>
 */
public class EpicBridgesDeleteSegment implements MessageProcessor, Initialisable, MuleContextAware
{
	private static HapiContext hapiContext;

	static {
		hapiContext = EpicUtil.createHapiContextNoValidation();
	}

	protected MuleContext muleContext;

	private AttributeEvaluator segmentName;
	private AttributeEvaluator repetition;

	public void initialise() throws InitialisationException
	{
		this.segmentName.initialize(muleContext.getExpressionManager());
		this.repetition.initialize(muleContext.getExpressionManager());
	}

	public MuleEvent process(MuleEvent event) throws MuleException
	{
		MuleMessage message = event.getMessage();

		// Get the incoming HL7 message
		Object payload = message.getPayload();

		HL7Encoding msgEncoding = HL7FormatConverter.getHL7Encoding(payload);

		AbstractMessage hl7Payload;
		try
		{
			Message hl7Msg = HL7FormatConverter.toHAPIMessage(event.getMessage().getPayload(), hapiContext);
			hl7Payload = (AbstractMessage) hl7Msg;
		} catch (HL7Exception ex)
		{
			throw new MessagingException(event, ex);
		}

		try
		{
			String repetitionStr = (String) this.repetition.resolveValue(event.getMessage());
			String segmentNameStr = (String) this.segmentName.resolveValue(event.getMessage());
			// A repetition of "*" clears every repetition that getAll finds. If there are none,
			// the loop does nothing and the payload is still re-encoded.
			if (StringUtils.equals(repetitionStr, "*"))
			{
				Structure[] oldSegments = hl7Payload.getAll(segmentNameStr);
				for (int i = 0; i < oldSegments.length; i++)
				{
					Segment oldSegment = (Segment) oldSegments[i];
					// Reparsing with only the name and the field separator, e.g. "NTE|", drops
					// every field while the segment itself stays in the message structure.
					oldSegment.parse(segmentNameStr + hl7Payload.getFieldSeparatorValue());
				}
			}
			else
			{
				// Otherwise the repetition is a zero-based index, so "0" clears the first one. A
				// non-numeric value throws NumberFormatException, which is not wrapped in a
				// MessagingException.
				Segment oldSegment = (Segment) hl7Payload.get(segmentNameStr, Integer.valueOf(repetitionStr));
				oldSegment.parse(segmentNameStr + hl7Payload.getFieldSeparatorValue());
			}

			Object newPayload = HL7FormatConverter.convertEncoding(hl7Payload, msgEncoding, hapiContext);

			// Only HL7Exceptions are wrapped, and the payload is replaced only after the clearing
			// and re-encoding succeed.
			event.getMessage().setPayload(newPayload);
		} catch (HL7Exception e)
		{
			throw new MessagingException(event, e);
		}

		return event;
	}

	public void setSegmentName(String segmentName)
	{
		this.segmentName = new AttributeEvaluator(segmentName);
	}

	public void setRepetition(String repetition)
	{
		this.repetition = new AttributeEvaluator(repetition);
	}

	public void setMuleContext(MuleContext context)
	{
		this.muleContext = context;
	}
}
