/*
 * Declares a lookup that maps an application name to that application's configuration component
 * locator.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;

public interface ComponentLocatorProvider {
    public ConfigurationComponentLocator getLocator(String appName);
}
