package com.garletia.mule.transport.hl7;

import org.mule.api.MuleMessage;
import org.mule.util.AttributeEvaluator;

/**
 * How strictly a message is validated while it is parsed: STRONG applies HAPI's validation rules, WEAK
 * parses without them. Configuration gives the level by its value.
 */
public enum ValidationLevel
{
    /**
     * Each value equals its constant name; isStrong compares configured values against it with
     * case.
     */
    STRONG("STRONG"), WEAK("WEAK");

    private final String validationLevel;

    ValidationLevel(String validationLevel)
    {
        this.validationLevel = validationLevel;
    }

    public String getValidationLevel()
    {
        return validationLevel;
    }

    /**
     * Whether the configured validation resolves to STRONG for the message. Any other value,
     * including null, or no validation configured at all, means no strong validation.
     */
    public static boolean isStrong(AttributeEvaluator validation, MuleMessage message)
    {
        // equals is called on the constant, so a null resolved value gives false rather than an
        // exception.
        return validation != null && STRONG.getValidationLevel().equals(validation.resolveValue(message));
    }
}
