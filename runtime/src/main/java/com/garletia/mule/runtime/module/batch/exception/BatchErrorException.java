/*
 * Batch processing failure carrying a message plus a stack trace captured elsewhere as text, which
 * toString appends after the class name and message.
 */
package com.garletia.mule.runtime.module.batch.exception;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Unexpected error occurred on a Batch processing
 */
public class BatchErrorException extends MuleException
{
    private static final long serialVersionUID = 1L;
    /**
     * Plain text, separate from this exception's own stack trace; the two-argument constructor
     * stores whatever it is given, including null.
     */
    private final String originalStackTrace;

    public BatchErrorException(final String message, final String originalStackTrace) 
    {
            super(I18nMessageFactory.createStaticMessage(message));
        this.originalStackTrace = originalStackTrace;
    }

    public BatchErrorException()
    {
    	// Empty rather than null, so toString prints no trace section.
    	originalStackTrace = "";
    }

    public String getOriginalStackTrace()
    {
        return originalStackTrace;
    }

    @Override
    public String toString() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName())
          .append(": ")
          .append(getMessage());
        // Null and empty both skip the section.
        if (originalStackTrace != null && !originalStackTrace.isEmpty()) 
        {
            sb.append("\nOriginal stack trace:\n")
              .append(originalStackTrace);
        }
        return sb.toString();
    }
}
