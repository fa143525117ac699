package com.garletia.gateway.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Logs a message as the application does: with the application's class loader as the thread's
 * context class loader, so the message goes to the application's log.
 */
public final class ArtifactAwareLogger
{
    private ArtifactAwareLogger()
    {
    }

    public static void logInContext(String message, Level level, Logger logger, ClassLoader artifactClassLoader)
    {
        Thread thread = Thread.currentThread();
        // Kept so it can be restored afterwards, even when it is null.
        ClassLoader original = thread.getContextClassLoader();
        thread.setContextClassLoader(artifactClassLoader);
        try
        {
            logger.log(level, message);
        }
        finally
        {
            // Restored in finally, so a failing log call does not leave the thread on the
            // application's class loader.
            thread.setContextClassLoader(original);
        }
    }
}
