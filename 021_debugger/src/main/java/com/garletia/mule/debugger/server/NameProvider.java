/*
 * Immutable holder for an application name given at construction.
 */
package com.garletia.mule.debugger.server;

/**
 * Holds the application name
 */
public class NameProvider {

    private final String appName;

    public NameProvider(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }
}
