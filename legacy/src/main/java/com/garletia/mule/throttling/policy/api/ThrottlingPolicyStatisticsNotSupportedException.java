/*
 * Checked Mule exception signalling that a policy cannot give statistics, either because they are
 * disabled or because its algorithm lacks support. The constructors only pass message and cause on
 * to MuleException.
 */
package com.garletia.mule.throttling.policy.api;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ThrottlingPolicyStatisticsNotSupportedException extends MuleException {

    public ThrottlingPolicyStatisticsNotSupportedException(Message message) {
        super(message);
    }

    public ThrottlingPolicyStatisticsNotSupportedException(Message message, Throwable cause) {
        super(message, cause);
    }

    public ThrottlingPolicyStatisticsNotSupportedException(Throwable cause) {
        super(cause);
    }

}
