package com.garletia.mule.debugger.server;

/**
 * Gives the correlation id of an event, used to track when its processing has finished.
 */
@FunctionalInterface
public interface CorrelationIdProvider extends IdProvider {
}
