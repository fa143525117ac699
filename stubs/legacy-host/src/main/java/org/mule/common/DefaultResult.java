// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

public class DefaultResult<T> implements Result<T> {
    private final T value;
    private final Status status;
    private final String message;
    private final FailureType failureType;
    private final Throwable cause;

    public DefaultResult(T value) { this(value, Status.SUCCESS); }

    public DefaultResult(T value, Status status) { this(value, status, null, null, null); }

    public DefaultResult(T value, Status status, String message) { this(value, status, message, null, null); }

    public DefaultResult(T value, Status status, String message, FailureType failureType, Throwable cause) {
        this.value = value;
        this.status = status;
        this.message = message;
        this.failureType = failureType;
        this.cause = cause;
    }

    public T get() { return value; }
    public Status getStatus() { return status; }
    public String getMessage() { return message; }
    public FailureType getFailureType() { return failureType; }
    public Throwable getCause() { return cause; }
}
