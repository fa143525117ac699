package com.garletia.mule.plugin.manager;

/**
 * A plugin could not be enabled, disabled or restarted.
 */
public class PluginLifecycleException extends RuntimeException
{
    public PluginLifecycleException(String message)
    {
        super(message);
    }

    /**
     * Keeps the exception that stopped the enable, disable or restart as the cause.
     */
    public PluginLifecycleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
