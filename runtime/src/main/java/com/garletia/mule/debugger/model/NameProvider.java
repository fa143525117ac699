/*
 * Wraps one application name as an object the runtime can inject.
 */
package com.garletia.mule.debugger.model;

public class NameProvider {

	private final String appName;

	public NameProvider(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}
}
