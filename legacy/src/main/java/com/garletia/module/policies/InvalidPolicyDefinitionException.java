package com.garletia.module.policies;

/**
 * Exception mapping invalid policy definitions
 */
public class InvalidPolicyDefinitionException extends Exception {

    /**
     * Keeps the underlying parse or validation failure as the cause, so callers can log the
     * original reason.
     */
    public InvalidPolicyDefinitionException(Throwable t) {
        super(t);
    }

}
