/*
 * Unchecked error whose message names the rejected plugin class.
 */
package com.garletia.mule.plugin.factory;

public class InvalidPluginClassException extends RuntimeException {

    public InvalidPluginClassException(String className) {
        super("Invalid plugin class: " + className);
    }
}
