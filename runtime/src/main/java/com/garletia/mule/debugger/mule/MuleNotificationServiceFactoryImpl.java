/*
 * Default factory: each create call returns a new MuleNotificationServiceImpl. Its constructor is
 * package-private, so code in other packages obtains one through this same-package factory.
 */
package com.garletia.mule.debugger.mule;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import org.mule.runtime.api.config.custom.CustomizationService;

public class MuleNotificationServiceFactoryImpl implements IMuleNotificationServiceFactory {

	@Override
	public IMuleNotificationService create(IMuleNotificationHandler notificationHandler, String appName,
			CustomizationService customizationService) {
		return new MuleNotificationServiceImpl(notificationHandler, appName, customizationService);
	}
}
