/*
 * Unchecked error wrapping the cause of a failed plugin instantiation.
 */
package com.garletia.mule.plugin.factory;

public class PluginInstantiationException extends RuntimeException {
    public PluginInstantiationException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
