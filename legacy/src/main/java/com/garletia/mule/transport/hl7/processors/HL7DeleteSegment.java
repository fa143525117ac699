/*
 * Message processor that empties segments in an HL7 payload without removing them from the message
 * structure. process parses the payload and resolves the segment name and the repetition against
 * the message. It then reparses the selected segment, or every repetition of it when the
 * repetition is "*", from text that holds just the segment name and the field separator. Finally
 * it writes the message back in its original encoding. HL7 failures become a MessagingException
 * carrying the event.
 */
package com.garletia.mule.transport.hl7.processors;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.model.Structure;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.ValidationLevel;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.apache.commons.lang.StringUtils;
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
 * Delete from the supplied message the specified segment(s)
 */
public class HL7DeleteSegment implements MessageProcessor, Initialisable, MuleContextAware
{
    protected MuleContext muleContext;
    private AttributeEvaluator segmentName;
    /**
     * Resolves to "*" to target every repetition, or to an integer string such as "0" to target
     * one.
     */
    private AttributeEvaluator repetition;
    private AttributeEvaluator validation;

    private static final Log logger = LogFactory.getLog(HL7DeleteSegment.class);

    public HL7DeleteSegment()
    {
    }

    /**
     * segmentName and repetition are required here; validation is optional in initialise and in
     * process.
     */
    @Override
    public void initialise() throws InitialisationException
    {
        this.segmentName.initialize(muleContext.getExpressionManager());
        this.repetition.initialize(muleContext.getExpressionManager());
        if (this.validation != null)
        {
            this.validation.initialize(muleContext.getExpressionManager());
        }
    }

    /**
     * Process the message
     */
    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        // get the payload of the message
        MuleMessage message = event.getMessage();
        Object payload = message.getPayload();

        // get the default encoding. When we complete, we return to this encoding
        HL7Encoding defaultEncoding = HL7FormatConverter.getHL7Encoding(payload);

        // The parsed message is kept as an AbstractMessage for getAll, get and
        // getFieldSeparatorValue below.
        AbstractMessage hl7Payload = null;

        // resolved once, for parsing and for encoding the result
        boolean strongValidation = ValidationLevel.isStrong(this.validation, message);

        // parse the original payload into a HAPI message
        try
        {
            // The validation level resolved above is used both here and when encoding the result.
            Message hl7Msg = HL7FormatConverter.toHAPIMessage(event.getMessage().getPayload(), strongValidation);
            hl7Payload = (AbstractMessage)hl7Msg;
        }
        catch (HL7Exception e1)
        {
            throw new MessagingException(event, e1);
        }

        try
        {
            String repetitionStr = (String)repetition.resolveValue(event.getMessage());
            String segmentNameStr = (String)segmentName.resolveValue(event.getMessage());

            // StringUtils.equals accepts null, so a null repetition skips this branch and then
            // fails in Integer.valueOf.
            if (StringUtils.equals(repetitionStr, "*"))
            {
                // If there are no repetitions, the loop does nothing and the unchanged message is
                // still re-encoded.
                Structure[] oldSegments = hl7Payload.getAll(segmentNameStr);
                for (int i = 0; i < oldSegments.length; i++)
                {
                    Segment oldSegment = (Segment)oldSegments[i];
                    // With "|" as the separator, a segment named NTE is reparsed from "NTE|". The
                    // segment stays in place, and its content comes from that text alone.
                    oldSegment.parse(segmentNameStr + hl7Payload.getFieldSeparatorValue());
                }
            }
            else
            {
                // The index selects a single repetition; for example, "1" picks the second NTE
                // because HAPI repetitions count from 0.
                Segment oldSegment = (Segment)hl7Payload.get(segmentNameStr, Integer.valueOf(repetitionStr).intValue());
                oldSegment.parse(segmentNameStr + hl7Payload.getFieldSeparatorValue());
            }

            // get the result so we can return to the same original encoding
            Object newPayload = HL7FormatConverter.toDefaultEncoding(
                hl7Payload,
                defaultEncoding,
                strongValidation);
            // The payload is replaced on the message the event carries, and the same event is
            // returned.
            event.getMessage().setPayload(newPayload);

            return event;
        }
        catch (HL7Exception e)
        {
            throw new MessagingException(event, e);
        }
    }

    public void setSegmentName(String segmentName)
    {
        this.segmentName = new AttributeEvaluator(segmentName);
    }

    public void setRepetition(String repetition)
    {
        this.repetition = new AttributeEvaluator(repetition);
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }

    public AttributeEvaluator getValidation()
    {
        return this.validation;
    }

    public void setValidation(AttributeEvaluator validation)
    {
        this.validation = validation;
    }
}
