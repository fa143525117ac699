/*
 * Lets callers run an operation against this module instance through a process template. The
 * anonymous template's two execute overloads both pass the captured instance to the callback and
 * return the result. They ignore the processor, event, filter and message they receive.
 */
package com.garletia.mule.devkit.circuitbreaker.generated.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

public class CircuitBreakerModuleProcessAdapter
    extends CircuitBreakerModuleLifecycleInjectionAdapter
    implements ProcessAdapter<CircuitBreakerModuleCapabilitiesAdapter>
{


    @Override
    public<P >ProcessTemplate<P, CircuitBreakerModuleCapabilitiesAdapter> getProcessTemplate() {
        // The outer instance is held in a final local so the anonymous class can use it. The
        // assignment compiles because this class is a subtype of the capabilities adapter.
        final CircuitBreakerModuleCapabilitiesAdapter object = this;
        return new ProcessTemplate<P,CircuitBreakerModuleCapabilitiesAdapter>() {


            @Override
            @SuppressWarnings("unchecked")
            public P execute(ProcessCallback<P,CircuitBreakerModuleCapabilitiesAdapter> processCallback, MessageProcessor messageProcessor, MuleEvent event)
                throws Exception
            {
                // Any exception thrown by the callback reaches the caller unchanged.
                return ((P) processCallback.process(object));
            }

            @SuppressWarnings("unchecked")
            public P execute(ProcessCallback<P,CircuitBreakerModuleCapabilitiesAdapter> processCallback, Filter filter, MuleMessage message)
                throws Exception
            {
                return ((P) processCallback.process(object));
            }

        }
        ;
    }

}
