/*
 * Replaces the payload of a processed event with an HL7 acknowledgement. process records the
 * payload's encoding and parses the payload. It then takes the HL7 error to report from the
 * message's exception payload, if there is one. It builds the ACK with the configured code, adds
 * further ERR entries for validation failures on version 2.5 and later, and encodes the ACK back
 * to the original encoding. Any failure is rethrown as a MessagingException that carries the
 * event.
 */
package com.garletia.mule.transport.hl7.processors;

import ca.uhn.hl7v2.AcknowledgmentCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.HL7ValidationException;
import com.garletia.mule.transport.hl7.ValidationLevel;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;
import com.garletia.mule.transport.hl7.util.VersionComparator;

import java.lang.reflect.Method;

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
 * A simple component to generate the ack for a HL7 message
 */
public class HL7AckComponent implements Initialisable, MuleContextAware, MessageProcessor
{
    protected static final Log logger = LogFactory.getLog(HL7AckComponent.class);
    private MuleContext muleContext;
    /**
     * Acknowledgement code, given as a literal or an expression and resolved against each message.
     */
    private AttributeEvaluator ackCode;
    private AttributeEvaluator validation;

    @Override
    public void initialise() throws InitialisationException
    {
        // ackCode is initialised without a null check, so the ack-code attribute must be set
        // before initialise runs.
        this.ackCode.initialize(muleContext.getExpressionManager());
        if (this.validation != null)
        {
            this.validation.initialize(muleContext.getExpressionManager());
        }
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException
    {
        try
        {
            MuleMessage message = event.getMessage();

            Object hl7Payload = message.getPayload();
            ExceptionPayload exceptionPayload = message.getExceptionPayload();

            // The encoding is captured before parsing so the ACK can be returned in the same
            // encoding as the incoming payload.
            HL7Encoding defaultEncoding = HL7FormatConverter.getHL7Encoding(hl7Payload);
            logger.debug("ACK Component received message: " + hl7Payload);

            // A component with no validation set parses the message without strong
            // validation. The level is resolved once and used for the ACK as well.
            boolean strongValidation = ValidationLevel.isStrong(this.validation, message);
            Message hl7Msg = HL7FormatConverter.toHAPIMessage(hl7Payload, strongValidation);

            HL7Exception hl7Exception = null;
            Throwable errorPayload = null;

            // With no exception payload, hl7Exception stays null and the ACK carries no error
            // detail.
            if (exceptionPayload != null)
            {
                errorPayload = exceptionPayload.getException();
                if (errorPayload instanceof HL7Exception)
                {
                    hl7Exception = (HL7Exception)errorPayload;
                }
                else if (errorPayload instanceof HL7ValidationException)
                {
                    HL7Exception[] errors = ((HL7ValidationException)errorPayload).getValidationErrors();
                    if (errors != null && errors.length > 0)
                    {
                        // Only the first validation error is passed to generateACK; any remaining
                        // errors are handled by the ERR block below.
                        hl7Exception = errors[0];
                    }
                }

                // ignore other types of exceptions
            }

            // Without an ackCode evaluator the code falls back to AA. Otherwise the string form of
            // the resolved value is used, so an expression that yields AE produces an
            // application-error acknowledgement.
            Message ack = hl7Msg.generateACK(this.ackCode != null ? this.ackCode.resolveValue(message).toString() : "AA", hl7Exception);

            // for 2.5 and higher, populate multiple results
            VersionComparator comparator = new VersionComparator();
            // Extra ERR entries are written only for HL7ValidationException payloads on messages
            // that VersionComparator ranks at or above 2.5. Other errors keep the single error set
            // by generateACK.
            if (errorPayload != null && errorPayload instanceof HL7ValidationException && comparator.compare(hl7Msg.getVersion(), "2.5") >= 0)
            {
                // getERR(int) is looked up by reflection because it is declared on the concrete
                // ACK structure, not on the Message interface.
                Method errMethod = ack.getClass().getMethod("getERR", int.class);
                if (errMethod != null)
                {
                    logger.debug("Populating ERR segments...");

                    HL7Exception[] errors = ((HL7ValidationException)errorPayload).getValidationErrors();
                    // ignore the first error, which was set as the root in generateAck
                    for (int i = 1; i < errors.length; i++)
                    {
                        // Repetition i is fetched before populateResponse writes error i into the
                        // ACK at that same index.
                        Segment errSegment = (Segment)errMethod.invoke(ack, i);
                        // Each extra error reuses the code already in MSA-1. For example, three
                        // errors fill repetitions 1 and 2, after the root error from generateACK.
                        errors[i].populateResponse(ack, AcknowledgmentCode.valueOf(new Terser(ack).get("/MSA-1")), i);
                    }
                }
            }

            logger.debug("ACK Component generated ACK Message: " + ack);

            // The validation level used for parsing also applies when encoding the ACK.
            Object newPayload = HL7FormatConverter.toDefaultEncoding(ack, defaultEncoding, strongValidation);
            event.getMessage().setPayload(newPayload);
            return event;
        }
        catch (Exception e)
        {
            // Wrapping keeps the event attached, so the flow's exception handling receives it.
            throw new MessagingException(event, e);
        }
    }

    public void setAckCode(String ackCode)
    {
        this.ackCode = new AttributeEvaluator(ackCode);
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
