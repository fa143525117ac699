// Stand-in for the older-generation host's connector kit org.mule.api.devkit.ProcessTemplate: called members only.
package org.mule.api.devkit;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;

/** Runs a processor's callback, giving it the object the operation runs on. */
public interface ProcessTemplate<P, O> {
    P execute(ProcessCallback<P, O> processCallback, MessageProcessor messageProcessor, MuleEvent event) throws Exception;
}
