/*
 * Returns the component locator recorded for a deployed application, looked up by name.
 */
package com.garletia.mule.debugger.mule.deployment;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;

public interface ComponentLocatorProvider {

	ConfigurationComponentLocator getLocator(String appName);

}
