// Stand-in for the older-generation host's connector kit ProcessCallbackProcessInterceptor: the last link of a
// process template's chain, which runs the callback on the object it is given.
package org.mule.security.oauth.process;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessInterceptor;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

public class ProcessCallbackProcessInterceptor<T, O> implements ProcessInterceptor<T, O> {
    public T execute(ProcessCallback<T, O> processCallback, O object, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        return processCallback.process(object);
    }

    public T execute(ProcessCallback<T, O> processCallback, O object, Filter filter, MuleMessage message) throws Exception {
        return processCallback.process(object);
    }
}
