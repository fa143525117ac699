/*
 * Builds one notification service per application from the shared handler, the application name
 * and that application's customization service.
 */
package com.garletia.mule.debugger.mule;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import org.mule.runtime.api.config.custom.CustomizationService;

public interface IMuleNotificationServiceFactory {
	IMuleNotificationService create(IMuleNotificationHandler notificationHandler, String appName,
			CustomizationService customizationService);
}
