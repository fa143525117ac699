/*
 * Tracks each Mule application's debugger lifecycle from deployment callbacks. onArtifactCreated
 * builds and starts a notification service for the application, and onArtifactInitialised records
 * its component locator. A deployment failure or undeployment stops and drops both and tells the
 * handler the application is down. start attaches to applications already deployed, and stop
 * detaches them all. Both maps are keyed by artifact name.
 */
package com.garletia.mule.debugger.mule.deployment;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.mule.IMuleNotificationService;
import com.garletia.mule.debugger.mule.IMuleNotificationServiceFactory;
import com.garletia.mule.debugger.mule.MuleNotificationServiceFactoryImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;

public class DebuggerDeploymentListenerService
		implements DeploymentListener,
		ComponentLocatorProvider {

	private final IMuleNotificationHandler notificationHandler;
	/**
	 * Started services by application name; an entry exists from registration until
	 * unregistration.
	 */
	private final Map<String, IMuleNotificationService> handlersByAppName;
	/**
	 * Filled once an application's registry holds a ConfigurationComponentLocator; read through
	 * getLocator.
	 */
	private final Map<String, ConfigurationComponentLocator> configurationLocatorMap;
	/**
	 * Replaceable through the setter; it must be set before any registration for the new factory
	 * to apply.
	 */
	private IMuleNotificationServiceFactory muleNotificationHandlerFactory = new MuleNotificationServiceFactoryImpl();

	public DebuggerDeploymentListenerService(IMuleNotificationHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
		this.handlersByAppName = new HashMap<String, IMuleNotificationService>();
		this.configurationLocatorMap = new HashMap<String, ConfigurationComponentLocator>();
	}

	@Override
	public void onDeploymentStart(String artifactName) {
		// Nothing to do.

	}

	@Override
	public void onDeploymentFailure(String artifactName, Throwable cause) {
		// A failed deployment is cleaned up the same way as an undeployment.
		unregisterApplication(artifactName);

	}

	@Override
	public void onUndeploymentStart(String artifactName) {
		unregisterApplication(artifactName);

	}

	@Override
	public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
		// The customization service only accepts registrations at this stage, so the debugger's
		// objects are registered here.
		registerApplication(artifactName, customizationService);
	}

	@Override
	public void onArtifactInitialised(String artifactName, Registry registry) {
		// If the registry holds no locator, nothing is stored and getLocator keeps returning null
		// for this name.
		Optional<ConfigurationComponentLocator> configurationComponentLocator =
				registry.lookupByType(ConfigurationComponentLocator.class);
		configurationComponentLocator.ifPresent(
				componentLocator -> {
					ConfigurationComponentLocator locator = this.configurationLocatorMap.put(artifactName, componentLocator);

				});
	}

	/**
	 * The service is started before it is stored, so a failing start leaves no map entry; a later
	 * put replaces any entry already held under the same name.
	 */
	private void registerApplication(String appName, CustomizationService muleContext) {
		IMuleNotificationService debuggerMuleNotificationHandler =
				this.muleNotificationHandlerFactory.create(this.notificationHandler, appName, muleContext);
		debuggerMuleNotificationHandler.start();
		this.handlersByAppName.put(appName, debuggerMuleNotificationHandler);
	}

	private void unRegisterAllApplications() {
		// Iterate over a copy, unregistering removes entries from the map
		Set<String> appNames = new HashSet<>(this.handlersByAppName.keySet());
		// With apps "a" and "b" registered, the copy holds both names, so each removal in
		// unregisterApplication leaves the loop's set unchanged.
		for (String appName : appNames) {
			unregisterApplication(appName);
		}
	}

	/**
	 * Covers applications deployed before this listener existed, which never produced an
	 * onArtifactCreated call. Each application's registry must hold a CustomizationService, or get
	 * throws NoSuchElementException.
	 */
	public void start(DeploymentService deploymentService) {
		List<Application> applications = deploymentService.getApplications();
		for (Application application : applications) {
			registerApplication(application.getArtifactName(),
					application.getRegistry().lookupByType(CustomizationService.class).get());
		}

	}

	public void stop() {
		unRegisterAllApplications();
	}

	public void setMuleNotificationHandlerFactory(IMuleNotificationServiceFactory muleNotificationHandlerFactory) {
		// A null factory would only fail later, at the next registration, so it is rejected here.
		if (muleNotificationHandlerFactory == null) {
			throw new IllegalArgumentException("muleNotificationHandlerFactory argument can not be null");
		}
		this.muleNotificationHandlerFactory = muleNotificationHandlerFactory;
	}

	/**
	 * Works whether or not the name was registered. The locator is removed, and onApplicationDown
	 * is sent, even for a name with no service entry.
	 */
	private void unregisterApplication(String appName) {
		if (this.handlersByAppName.containsKey(appName)) {
			this.handlersByAppName.get(appName).stop();
			this.handlersByAppName.remove(appName);
		}
		this.configurationLocatorMap.remove(appName);
		this.notificationHandler.onApplicationDown(appName);
	}

	@Override
	public ConfigurationComponentLocator getLocator(String appName) {
		// Null for an unknown name or an application whose registry has not been initialised.
		return this.configurationLocatorMap.get(appName);
	}

}
