package com.garletia.mule.throttling.algorithm.api;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

/**
 * Exception thrown when you try to get statistics for an algorithm that does not support this feature.
 *
 */
public class ThrottlingAlgorithmStatisticsNotSupported extends MuleException {
    /**
     * Thrown instead of returning null when statistics cannot be produced, for example before the
     * first throttle call.
     */
    public ThrottlingAlgorithmStatisticsNotSupported(Message message) {
        super(message);
    }

    public ThrottlingAlgorithmStatisticsNotSupported(Message message, Throwable cause) {
        super(message, cause);
    }

    public ThrottlingAlgorithmStatisticsNotSupported(Throwable cause) {
        super(cause);
    }
}
