/*
 * Tags a Mule event with the policy it is passing through by setting the _policyId and _policyName
 * invocation properties, or clears both properties when the processor was built with a null id.
 * Instances are made only through the static build factory and hold fixed values.
 */
package com.garletia.module.policies.processors;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;

public class PolicyTrackerMessageProcessor implements MessageProcessor {

    private final Integer policyId;
    private final String policyName;

    private PolicyTrackerMessageProcessor(Integer policyId, String policyName) {
        this.policyId = policyId;
        this.policyName = policyName;
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException {
        // The id alone decides the branch, so a null id clears both properties even when a name
        // was given, which resets tracking left on the message by an earlier processor.
        if (policyId == null) {
            event.getMessage().removeProperty("_policyId", PropertyScope.INVOCATION);
            event.getMessage().removeProperty("_policyName", PropertyScope.INVOCATION);
        } else {
            event.getMessage().setInvocationProperty("_policyId", policyId);
            event.getMessage().setInvocationProperty("_policyName", policyName);
        }
        return event;
    }

    public static PolicyTrackerMessageProcessor build(Integer policyId, String policyName) {
        return new PolicyTrackerMessageProcessor(policyId, policyName);
    }
}
