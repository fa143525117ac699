// Stand-in for the older-generation host's connector kit org.mule.api.devkit.ProcessInterceptor: called members only.
package org.mule.api.devkit;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

/** One link of a process template's chain: does its part and hands the callback on. */
public interface ProcessInterceptor<T, O> {
    T execute(ProcessCallback<T, O> processCallback, O object, MessageProcessor messageProcessor, MuleEvent event) throws Exception;

    T execute(ProcessCallback<T, O> processCallback, O object, Filter filter, MuleMessage message) throws Exception;
}
