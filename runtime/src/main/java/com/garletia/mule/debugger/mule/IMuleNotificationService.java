/*
 * A per-application debugger service that callers start and stop.
 */
package com.garletia.mule.debugger.mule;

public interface IMuleNotificationService {
	void start();

	void stop();

}
