// Stand-in for the older-generation host's org.mule.retry.PolicyStatus: whether a retry policy allows another try.
package org.mule.retry;

public class PolicyStatus {
    private final boolean exhausted;
    private final Throwable throwable;

    private PolicyStatus(boolean exhausted, Throwable throwable) {
        this.exhausted = exhausted;
        this.throwable = throwable;
    }

    public static PolicyStatus policyExhausted(Throwable t) { return new PolicyStatus(true, t); }
    public static PolicyStatus policyOk() { return new PolicyStatus(false, null); }
    public boolean isExhausted() { return exhausted; }
    public boolean isOk() { return !exhausted; }
    public Throwable getThrowable() { return throwable; }
}
