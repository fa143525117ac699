/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.garletia.mule.runtime.gw.retry.exception;

public class RunnableRetrierException extends RuntimeException {

    private static final long serialVersionUID = 7400484176515205303L;

    public RunnableRetrierException(String msg) {
        super(msg);
    }
}
