/*
 * Exposes the debugger to one Mule application by registering objects with that application's
 * customization service. The shared handler and a NameProvider holding the name are registered as
 * ready instances. The processor interceptor, source interceptor and listener factories are
 * registered as classes for the runtime to build.
 */
package com.garletia.mule.debugger.mule;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.model.NameProvider;
import com.garletia.mule.debugger.mule.interceptor.DebuggerInterceptorFactory;
import com.garletia.mule.debugger.mule.interceptor.DebuggerSourceInterceptorFactory;
import com.garletia.mule.debugger.mule.notification.DebuggerListenerFactory;

import org.mule.runtime.api.config.custom.CustomizationService;

public class MuleNotificationServiceImpl implements IMuleNotificationService {

	private final IMuleNotificationHandler notificationHandler;
	private final CustomizationService customizationService;
	private final String appName;

	/**
	 * Package-private, so instances come from MuleNotificationServiceFactoryImpl; nothing is
	 * registered until start is called.
	 */
	MuleNotificationServiceImpl(IMuleNotificationHandler notificationHandler, String appName,
			CustomizationService customizationService) {
		this.notificationHandler = notificationHandler;
		this.appName = appName;
		this.customizationService = customizationService;
	}

	@Override
	public void start() {
		// The deployment listener calls this from onArtifactCreated, before the application's
		// registry exists. The interceptor factories then receive the handler and the NameProvider
		// through @Inject.
		customizationService.registerCustomServiceImpl("org.mule.tooling.debugger.notificationHandler",
				notificationHandler);
		// A fresh NameProvider per application lets each application's interceptors report their
		// own name.
		customizationService.registerCustomServiceImpl("org.mule.tooling.debugger.nameProvider", new NameProvider(appName));
		customizationService.registerCustomServiceClass("org.mule.tooling.debugger.interceptor",
				DebuggerInterceptorFactory.class);
		customizationService.registerCustomServiceClass("org.mule.tooling.debugger.source.interceptor",
				DebuggerSourceInterceptorFactory.class);
		customizationService.registerCustomServiceClass("org.mule.tooling.debugger.listener",
				DebuggerListenerFactory.class);
	}

	@Override
	public void stop() {
		// Does nothing
	}

}
