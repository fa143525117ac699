/*
 * Receives output arguments as key and value pairs, one call per argument.
 */
package com.garletia.mule.module.datamapper.api;

public interface OutputArgumentHandler {

    public void addArgument(String key, Object value);
}
