// Stand-in for the older-generation host's connector kit RetryProcessInterceptor: runs the next link again while
// the retry policy template (the app's reconnection strategy) allows it; with none, once.
package org.mule.security.oauth.process;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessInterceptor;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.retry.RetryPolicy;
import org.mule.api.retry.RetryPolicyTemplate;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

public class RetryProcessInterceptor<T, O> implements ProcessInterceptor<T, O> {
    private final ProcessInterceptor<T, O> next;
    private final RetryPolicyTemplate retryPolicyTemplate;

    public RetryProcessInterceptor(ProcessInterceptor<T, O> next, MuleContext muleContext, RetryPolicyTemplate retryPolicyTemplate) {
        this.next = next;
        this.retryPolicyTemplate = retryPolicyTemplate;
    }

    private interface Attempt<T> { T run() throws Exception; }

    private T retry(Attempt<T> attempt) throws Exception {
        RetryPolicy policy = retryPolicyTemplate == null ? null : retryPolicyTemplate.createRetryInstance();
        while (true) {
            try {
                return attempt.run();
            } catch (Exception e) {
                if (policy == null || !policy.applyPolicy(e).isOk()) throw e;
            }
        }
    }

    public T execute(ProcessCallback<T, O> processCallback, O object, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        return retry(() -> next.execute(processCallback, object, messageProcessor, event));
    }

    public T execute(ProcessCallback<T, O> processCallback, O object, Filter filter, MuleMessage message) throws Exception {
        return retry(() -> next.execute(processCallback, object, filter, message));
    }
}
