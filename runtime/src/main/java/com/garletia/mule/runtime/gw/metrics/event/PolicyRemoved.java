/*
 * A policy event marking a policy removed from an API, holding the same fields as a policy-applied
 * event.
 */
package com.garletia.mule.runtime.gw.metrics.event;

/**
 * Policy removed event
 */
public class PolicyRemoved extends PolicyEvent {

    private static final long serialVersionUID = 6051846975331369573L;

    public PolicyRemoved() {}

    public PolicyRemoved(long apiId, String policyId, String gav, boolean isOnline, long timestamp) {
        super(apiId, policyId, gav, isOnline, timestamp);
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        // Routes to visit(PolicyRemoved), so visitors can tell removals apart from applications.
        return visitor.visit(this);
    }
}
