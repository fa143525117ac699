/*
 * Follows the runtime's deployment lifecycle to keep one debugger notification handler and one
 * configuration component locator per application name. Creating an artifact builds and starts a
 * handler through a replaceable factory; initialising it records the locator found in its
 * registry; failure or undeployment stops and drops both and reports the application as down to
 * the shared MuleNotificationHandler. start registers applications already deployed and stop
 * unregisters every tracked one.
 */
package com.garletia.mule.debugger.server;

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

public class DebuggerDeploymentListenerService implements DeploymentListener, ComponentLocatorProvider {

    private final MuleNotificationHandler notificationHandler;
    private final Map<String, DebuggerMuleNotificationHandler> handlersByAppName;
    private final Map<String, ConfigurationComponentLocator> configurationLocatorMap;
    /**
     * Defaults to the standard implementation; replace it before any registration for it to affect
     * the handlers that get created.
     */
    private DebuggerMuleNotificationHandlerFactory muleNotificationHandlerFactory = new DebuggerMuleNotificationHandlerFactoryImpl();

    public DebuggerDeploymentListenerService(MuleNotificationHandler notificationHandler) {
        this.notificationHandler = notificationHandler;
        this.handlersByAppName = new HashMap<>();
        this.configurationLocatorMap = new HashMap<>();
    }

    @Override
    public void onDeploymentStart(String artifactName) {
    }

    @Override
    public void onDeploymentFailure(String artifactId, Throwable artifactFailureCause) {
        unregisterApplication(artifactId);
    }

    @Override
    public void onUndeploymentStart(String artifactId) {
        unregisterApplication(artifactId);
    }

    @Override
    public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
        registerApplication(artifactName, customizationService);
    }

    @Override
    public void onArtifactInitialised(String artifactName, Registry registry) {
        // Only a registry holding a ConfigurationComponentLocator adds an entry, and put replaces
        // any locator stored earlier under the same name.
        Optional<ConfigurationComponentLocator> configurationComponentLocator = registry.lookupByType(ConfigurationComponentLocator.class);
        configurationComponentLocator.ifPresent(componentLocator -> {
            ConfigurationComponentLocator locator = this.configurationLocatorMap.put(artifactName, componentLocator);
        });
    }

    private void registerApplication(String appName, CustomizationService muleContext) {
        // The handler is started before it is stored; registering the same name again stores the
        // new handler in place of the old one.
        DebuggerMuleNotificationHandler debuggerMuleNotificationHandler = muleNotificationHandlerFactory.create(this.notificationHandler, appName, muleContext);
        debuggerMuleNotificationHandler.start();
        handlersByAppName.put(appName, debuggerMuleNotificationHandler);
    }

    private void unRegisterAllApplications() {
        // copy the names, unregisterApplication removes entries from the map
        Set<String> appNames = new HashSet<>(this.handlersByAppName.keySet());
        for (String appName : appNames) {
            unregisterApplication(appName);
        }
    }

    public void start(DeploymentService deploymentService) {
        List<Application> applications = deploymentService.getApplications();
        for (Application application : applications) {
            // Optional.get throws NoSuchElementException if an application's registry has no
            // CustomizationService; locators are not recorded here, only in onArtifactInitialised.
            registerApplication(application.getArtifactName(), application.getRegistry().lookupByType(CustomizationService.class).get());
        }
    }

    /**
     * Each tracked application is stopped and reported down, exactly as on undeployment.
     */
    public void stop() {
        this.unRegisterAllApplications();
    }

    public void setMuleNotificationHandlerFactory(DebuggerMuleNotificationHandlerFactory muleNotificationHandlerFactory) {
        if (muleNotificationHandlerFactory == null)
            throw new IllegalArgumentException("muleNotificationHandlerFactory argument can not be null");
        this.muleNotificationHandlerFactory = muleNotificationHandlerFactory;
    }

    private void unregisterApplication(String artifactId) {
        // onApplicationDown below is sent even for a name with no stored handler.
        if (this.handlersByAppName.containsKey(artifactId)) {
            this.handlersByAppName.get(artifactId).stop();
            this.handlersByAppName.remove(artifactId);
        }
        this.configurationLocatorMap.remove(artifactId);
        this.notificationHandler.onApplicationDown(artifactId);
    }

    @Override
    public ConfigurationComponentLocator getLocator(String appName) {
        // Returns null for an application whose registry yielded no locator or that has been
        // unregistered.
        return this.configurationLocatorMap.get(appName);
    }
}
