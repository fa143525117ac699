package com.garletia.mule.transport.hl7;

import ca.uhn.hl7v2.HL7Exception;

import com.garletia.mule.transport.epic.EpicBridgesValidationException;

/**
 * Every validation problem found for one message, as the HL7 transport reports it; the same exception as
 * the Epic transport's.
 */
public class HL7ValidationException extends EpicBridgesValidationException
{
    /**
     * Fixed serialization version; it changes only when the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    public HL7ValidationException(String message, HL7Exception[] validationErrors)
    {
        super(message, validationErrors);
    }
}
