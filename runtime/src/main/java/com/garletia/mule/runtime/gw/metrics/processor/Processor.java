package com.garletia.mule.runtime.gw.metrics.processor;

/**
 * Process elements interface
 *
 * @param <T> element type
 */
public interface Processor<T> {

    /**
     * Accepts element to processor
     *
     * @param t element
     */
    void accept(T t);

    /**
     * Gracefully stops process
     */
    default void dispose() {
    }
}
