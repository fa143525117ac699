// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

public class DefaultTestResult extends DefaultResult<Void> implements TestResult {
    public DefaultTestResult(Status status) { super(null, status); }

    public DefaultTestResult(Status status, String message, FailureType failureType, Throwable cause) {
        super(null, status, message, failureType, cause);
    }
}
