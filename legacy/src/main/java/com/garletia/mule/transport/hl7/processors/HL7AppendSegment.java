/*
 * Message processor that inserts one segment into an HL7 payload and fills it with a configured
 * value. process records the payload's encoding and parses the payload into a HAPI message. It
 * then creates either a new repetition of a standard segment or a nonstandard segment, parses the
 * resolved content into it, and writes the message back in the original encoding. The name,
 * repetition and content evaluators are resolved against each message, so expressions can choose
 * them per event. HL7 failures are rethrown as MessagingException carrying the event.
 */
package com.garletia.mule.transport.hl7.processors;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.AbstractMessage;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.ValidationLevel;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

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
 * Append, as a repetition, the specified segment to the supplied message
 */
public class HL7AppendSegment implements MessageProcessor, Initialisable, MuleContextAware
{
    protected MuleContext muleContext;
    /**
     * Resolves to the new segment's content, which must be a HAPI Segment or a String.
     */
    private AttributeEvaluator segment;
    private AttributeEvaluator segmentName;
    /**
     * Must resolve to a String holding an integer. It is read only when nonStandard is false.
     */
    private AttributeEvaluator repetition;
    /**
     * When true, the segment is added through addNonstandardSegment and repetition is not
     * resolved.
     */
    private boolean nonStandard = false;
    private AttributeEvaluator validation;

    private static final Log logger = LogFactory.getLog(HL7AppendSegment.class);

    public HL7AppendSegment()
    {
    }

    @Override
    public void initialise() throws InitialisationException
    {
        // segment, segmentName and repetition are initialised without null checks, so all three
        // attributes must be set, even when nonStandard leaves repetition unused.
        this.segment.initialize(muleContext.getExpressionManager());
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

        AbstractMessage hl7Payload = null;

        // Validation is optional; when it is not configured, strong validation is not applied.
        // The level is resolved once, for parsing and for encoding the result.
        boolean strongValidation = ValidationLevel.isStrong(this.validation, message);

        // parse the original payload into a HAPI message
        try
        {
            Message hl7Msg = HL7FormatConverter.toHAPIMessage(event.getMessage().getPayload(), strongValidation);
            // The cast gives access to insertRepetition, addNonstandardSegment and get(String),
            // which are used below.
            hl7Payload = (AbstractMessage)hl7Msg;
        }
        catch (HL7Exception e1)
        {
            throw new MessagingException(event, e1);
        }

        // append the segment and supply its value
        try
        {
            Segment newSegment = null;
            if (!this.getNonStandard())
            {
                String repetitionStr = (String)repetition.resolveValue(event.getMessage());
                // Integer.valueOf turns a value such as "2" into 2, and the new segment is
                // inserted as repetition 2 of that name. A non-numeric string throws
                // NumberFormatException, not a MessagingException.
                newSegment = (Segment)(hl7Payload.insertRepetition((String)(segmentName.resolveValue(event.getMessage())), Integer
                    .valueOf(repetitionStr)));

            }
            else
            {
                // The returned name is the one under which the segment was stored, so the lookup
                // on the following line uses it rather than the requested name.
                String nonStandardName = hl7Payload.addNonstandardSegment((String)segmentName.resolveValue(event.getMessage()));
                logger.debug("Segment " + segmentName + " added as " + nonStandardName);
                newSegment = (Segment)hl7Payload.get(nonStandardName);
            }
            Object segmentValue = segment.resolveValue(event.getMessage());
            if (segmentValue instanceof Segment)
            {
                // if a Segment is supplied, serialize it to text and then parse it again
                newSegment.parse(((Segment)segmentValue).encode());
            }
            else if (segmentValue instanceof String)
            {
                // A String is parsed as segment text straight into the new segment.
                newSegment.parse((String)segmentValue);
            }
            else
            {
                // Rejection happens before setPayload, so the event keeps its original payload.
                throw new IllegalArgumentException("Unsupported type: " + segmentValue.getClass().getName()
                                                   + " ; AppendSegment expects either XML/ER7 String or a HAPI Object");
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

    public void setSegment(String segment)
    {
        this.segment = new AttributeEvaluator(segment);
    }

    public void setSegmentName(String segmentName)
    {
        this.segmentName = new AttributeEvaluator(segmentName);
    }

    public void setRepetition(String repetition)
    {
        this.repetition = new AttributeEvaluator(repetition);
    }

    public boolean getNonStandard()
    {
        return nonStandard;
    }

    public void setNonStandard(boolean nonStandard)
    {
        this.nonStandard = nonStandard;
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
