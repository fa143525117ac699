/*
 * A policy event marking a policy applied to an API; its five constructor arguments pass in order
 * to PolicyEvent.
 */
package com.garletia.mule.runtime.gw.metrics.event;

/**
 * Policy applied event
 */
public class PolicyApplied extends PolicyEvent {

    private static final long serialVersionUID = 8016033927696410071L;

    public PolicyApplied() {}

    public PolicyApplied(long apiId, String policyId, String policyGav, boolean isOnline, long timestamp) {
        super(apiId, policyId, policyGav, isOnline, timestamp);
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        // The static type of this picks the visit(PolicyApplied) overload, so visitors handle it
        // separately.
        return visitor.visit(this);
    }
}
