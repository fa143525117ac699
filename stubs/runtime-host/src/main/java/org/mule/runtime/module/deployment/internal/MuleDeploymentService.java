// Stand-in for the host deployment service (deploys plain flow applications).
package org.mule.runtime.module.deployment.internal;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.mule.runtime.api.interception.SourceInterceptorFactory;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.internal.config.CustomService;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.construct.DefaultFlow;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.notification.DefaultNotificationListenerRegistry;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.core.internal.source.DefaultSchedulerMessageSource;
import org.mule.runtime.core.internal.transformation.SimpleTransformationService;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.StartupListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys applications described by a properties file: {@code flow.<name>=<processor>;<processor>;...} and, optionally,
 * {@code flow.<name>.frequency=<milliseconds>} for the flow's scheduler (0, the default, runs it only when triggered),
 * and {@code api.<flow>=<api id>} for an API autodiscovery of the flow (the gateway's {@code ByIdAutodiscovery}).
 * Listeners are told of the deployment steps in the host's order: start, artifact created (with its customization
 * service), artifact initialised (with its registry), success. The registry holds the app's context, the flows by name,
 * the autodiscoveries and the custom services the listeners added, which are injected and initialised before the
 * listeners are told the artifact was initialised.
 */
public class MuleDeploymentService implements DeploymentService {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleDeploymentService.class);
  private static final String BY_ID_AUTODISCOVERY = "com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery";

  private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<>();
  private final List<Application> applications = new CopyOnWriteArrayList<>();
  private final List<StartupListener> startupListeners = new CopyOnWriteArrayList<>();

  @Override
  public void addDeploymentListener(DeploymentListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeDeploymentListener(DeploymentListener listener) {
    listeners.remove(listener);
  }

  @Override
  public List<Application> getApplications() {
    return new ArrayList<>(applications);
  }

  @Override
  public void addStartupListener(StartupListener listener) {
    startupListeners.add(listener);
  }

  /**
   * Tells the startup listeners that the container started and deployed its applications.
   */
  public void notifyStartupListeners() {
    startupListeners.forEach(StartupListener::onAfterStartup);
  }

  @Override
  public Application findApplication(String name) {
    return applications.stream().filter(app -> app.getArtifactName().equals(name)).findFirst().orElse(null);
  }

  /**
   * Deploys every {@code *.properties} file of the folder, named after the file, each working in
   * {@code .mule/<name>} beside the folder.
   */
  public void deployApplications(File appsFolder) {
    File[] files = appsFolder.listFiles((dir, name) -> name.endsWith(".properties"));
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
          properties.load(reader);
        } catch (IOException e) {
          LOGGER.warn("Cannot read application {}", file, e);
          continue;
        }
        String appName = file.getName().substring(0, file.getName().length() - ".properties".length());
        try {
          deploy(appName, properties, new File(appsFolder.getParentFile(), ".mule/" + appName));
        } catch (MuleException e) {
          listeners.forEach(l -> l.onDeploymentFailure(appName, e));
          LOGGER.warn("Cannot deploy application {}", appName, e);
        }
      }
    }
  }

  public DefaultApplication deploy(String appName, Properties definition, File workingDirectory) throws MuleException {
    listeners.forEach(l -> l.onDeploymentStart(appName));
    DefaultCustomizationService customizationService = new DefaultCustomizationService();
    listeners.forEach(l -> l.onArtifactCreated(appName, customizationService));

    SimpleRegistry registry = new SimpleRegistry();
    MuleExpressionLanguage expressionLanguage = new ApplicationExpressionLanguage();
    DefaultNotificationListenerRegistry notificationRegistry = new DefaultNotificationListenerRegistry();
    DefaultApplication application = new DefaultApplication(appName, registry);
    registry.registerObject("_muleExpressionLanguage", expressionLanguage);
    registry.registerObject("_muleTransformationService", new SimpleTransformationService());
    registry.registerObject("_muleNotificationListenerRegistry", notificationRegistry);
    registry.registerObject("_muleConfigurationComponentLocator", application);
    registry.registerObject(CustomizationService.class.getName(), customizationService);
    DefaultMuleContext muleContext = new DefaultMuleContext(appName, workingDirectory);
    registry.registerObject("_muleRegistry", registry);
    registry.registerObject("_muleContext", muleContext);
    registry.registerObject("_muleConfiguration", muleContext.getConfiguration());
    registry.registerObject("_muleNotificationManager", muleContext.getNotificationManager());
    registry.registerObject("_localQueueManager", muleContext.getLocalQueueManager());
    registry.registerObject("_muleDefaultObjectSerializer", muleContext.getObjectSerializer());

    List<Object> customServices = new ArrayList<>();
    for (Map.Entry<String, CustomService> entry : customizationService.getCustomServices().entrySet()) {
      CustomService<?> service = entry.getValue();
      Object object = service.getServiceImpl().isPresent() ? service.getServiceImpl().get() : instantiate(service);
      registry.registerObject(entry.getKey(), object);
      customServices.add(object);
    }

    List<ProcessorInterceptorFactory> interceptorFactories =
        new ArrayList<>(registry.lookupAllByType(ProcessorInterceptorFactory.class));
    List<SourceInterceptorFactory> sourceInterceptorFactories =
        new ArrayList<>(registry.lookupAllByType(SourceInterceptorFactory.class));

    for (String key : definition.stringPropertyNames()) {
      if (key.startsWith("api.")) {
        registry.registerObject(key, autodiscovery(key.substring("api.".length()), Long.valueOf(definition.getProperty(key))));
      } else if (key.startsWith("flow.") && !key.endsWith(".frequency")) {
        String flowName = key.substring("flow.".length());
        DefaultFlow flow = new DefaultFlow(flowName, Arrays.asList(definition.getProperty(key).split(";")), expressionLanguage,
                                           notificationRegistry);
        flow.setInterceptorFactories(interceptorFactories, sourceInterceptorFactories);
        DefaultSchedulerMessageSource source =
            new DefaultSchedulerMessageSource(flow, Long.parseLong(definition.getProperty(key + ".frequency", "0")));
        flow.setSource(source);
        flow.setMuleContext(muleContext);
        application.getFlows().add(flow);
        registry.registerObject(flowName, flow);
      }
    }
    customServices.forEach(registry::inject);
    for (Object service : customServices) {
      if (service instanceof Initialisable) {
        ((Initialisable) service).initialise();
      }
    }
    applications.add(application);
    listeners.forEach(l -> l.onArtifactInitialised(appName, registry));
    muleContext.start();
    application.getFlows().forEach(flow -> ((DefaultSchedulerMessageSource) flow.getSource()).start());
    listeners.forEach(l -> l.onDeploymentSuccess(appName));
    LOGGER.info("Deployed application '{}' with flows {} and custom services {}", appName,
                application.getFlows().stream().map(DefaultFlow::getName).toList(),
                customizationService.getCustomServices().keySet().stream()
                    .map(id -> id + "=" + registry.lookupByName(id).get().getClass().getSimpleName()).toList());
    return application;
  }

  public void undeploy(String appName) {
    Application application = findApplication(appName);
    if (application != null) {
      listeners.forEach(l -> l.onUndeploymentStart(appName));
      ((DefaultApplication) application).getFlows()
          .forEach(flow -> ((DefaultSchedulerMessageSource) flow.getSource()).dispose());
      // Only the flows' scheduler sources are disposed before the app is dropped, and its context
      // is left started, unlike the runtime's undeployment, which stops and disposes the whole
      // application.
      applications.remove(application);
      listeners.forEach(l -> l.onUndeploymentSuccess(appName));
    }
  }

  public void stop() {
    for (Application application : getApplications()) {
      try {
        undeploy(application.getArtifactName());
      } catch (RuntimeException e) {
        LOGGER.warn("Error undeploying application {}", application.getArtifactName(), e);
      }
    }
  }

  /**
   * An API autodiscovery of the flow, built the way the app's configuration would have the gateway's one.
   */
  private static Object autodiscovery(String flowName, Long apiId) {
    try {
      Class<?> type = Class.forName(BY_ID_AUTODISCOVERY, true, Thread.currentThread().getContextClassLoader());
      Object autodiscovery = type.getDeclaredConstructor().newInstance();
      type.getMethod("setId", Long.class).invoke(autodiscovery, apiId);
      type.getMethod("setFlowRef", String.class).invoke(autodiscovery, flowName);
      return autodiscovery;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the API autodiscovery of flow " + flowName, e);
    }
  }

  private static Object instantiate(CustomService<?> service) {
    try {
      return service.getServiceClass().get().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create custom service " + service.getServiceClass().get(), e);
    }
  }
}
