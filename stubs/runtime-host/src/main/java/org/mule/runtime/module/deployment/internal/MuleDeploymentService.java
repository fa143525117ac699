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
import org.mule.runtime.core.internal.config.CustomService;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.runtime.core.internal.construct.DefaultFlow;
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
 * {@code flow.<name>.frequency=<milliseconds>} for the flow's scheduler (0, the default, runs it only when triggered).
 * Listeners are told of the deployment steps in the host's order: start, artifact created (with its customization
 * service), artifact initialised (with its registry), success.
 */
public class MuleDeploymentService implements DeploymentService {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleDeploymentService.class);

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
   * Deploys every {@code *.properties} file of the folder, named after the file.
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
        deploy(file.getName().substring(0, file.getName().length() - ".properties".length()), properties);
      }
    }
  }

  public DefaultApplication deploy(String appName, Properties definition) {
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

    List<Object> created = new ArrayList<>();
    for (Map.Entry<String, CustomService> entry : customizationService.getCustomServices().entrySet()) {
      CustomService<?> service = entry.getValue();
      Object object = service.getServiceImpl().isPresent() ? service.getServiceImpl().get() : instantiate(service);
      registry.registerObject(entry.getKey(), object);
      if (service.getServiceClass().isPresent()) {
        created.add(object);
      }
    }
    created.forEach(registry::inject);

    List<ProcessorInterceptorFactory> interceptorFactories =
        new ArrayList<>(registry.lookupAllByType(ProcessorInterceptorFactory.class));
    List<SourceInterceptorFactory> sourceInterceptorFactories =
        new ArrayList<>(registry.lookupAllByType(SourceInterceptorFactory.class));

    for (String key : definition.stringPropertyNames()) {
      if (key.startsWith("flow.") && !key.endsWith(".frequency")) {
        String flowName = key.substring("flow.".length());
        DefaultFlow flow = new DefaultFlow(flowName, Arrays.asList(definition.getProperty(key).split(";")), expressionLanguage,
                                           notificationRegistry);
        flow.setInterceptorFactories(interceptorFactories, sourceInterceptorFactories);
        DefaultSchedulerMessageSource source =
            new DefaultSchedulerMessageSource(flow, Long.parseLong(definition.getProperty(key + ".frequency", "0")));
        flow.setSource(source);
        application.getFlows().add(flow);
      }
    }
    applications.add(application);
    listeners.forEach(l -> l.onArtifactInitialised(appName, registry));
    application.getFlows().forEach(flow -> ((DefaultSchedulerMessageSource) flow.getSource()).start());
    listeners.forEach(l -> l.onDeploymentSuccess(appName));
    LOGGER.info("Deployed application '{}' with flows {}", appName,
                application.getFlows().stream().map(DefaultFlow::getName).toList());
    return application;
  }

  public void undeploy(String appName) {
    Application application = findApplication(appName);
    if (application != null) {
      listeners.forEach(l -> l.onUndeploymentStart(appName));
      ((DefaultApplication) application).getFlows()
          .forEach(flow -> ((DefaultSchedulerMessageSource) flow.getSource()).dispose());
      applications.remove(application);
      listeners.forEach(l -> l.onUndeploymentSuccess(appName));
    }
  }

  public void stop() {
    getApplications().forEach(app -> undeploy(app.getArtifactName()));
  }

  private static Object instantiate(CustomService<?> service) {
    try {
      return service.getServiceClass().get().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create custom service " + service.getServiceClass().get(), e);
    }
  }
}
