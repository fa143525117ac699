/*
 * An API event marking an undeployment; it carries only the API id and timestamp handled by
 * ApiEvent.
 */
package com.garletia.mule.runtime.gw.metrics.event;

/**
 * API undeployed event
 */
public class ApiUndeployed extends ApiEvent {

    private static final long serialVersionUID = 1618057674429376361L;

    public ApiUndeployed() {}

    public ApiUndeployed(long apiId, long timestamp) {
        super(apiId, timestamp);
    }

    @Override
    public <T> T accept(EventVisitor<T> visitor) {
        // Double dispatch: this selects the visit(ApiUndeployed) overload at compile time.
        return visitor.visit(this);
    }
}
