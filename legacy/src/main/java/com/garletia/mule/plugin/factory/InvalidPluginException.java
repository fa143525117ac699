package com.garletia.mule.plugin.factory;

/**
 * A plugin folder whose descriptor is missing or invalid.
 */
public class InvalidPluginException extends RuntimeException
{
    public InvalidPluginException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that made the descriptor unusable as the cause.
     */
    public InvalidPluginException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
