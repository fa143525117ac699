package com.garletia.mule.transport.hl7;

/**
 * How strictly a message is validated while it is parsed: STRONG applies HAPI's validation rules, WEAK
 * parses without them. Configuration gives the level by its value.
 */
public enum ValidationLevel
{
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
}
