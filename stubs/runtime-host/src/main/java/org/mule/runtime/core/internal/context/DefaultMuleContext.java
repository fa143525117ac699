// Stand-in for the runtime host's application context: configuration, serializer, scheduler controller and the
// objects registered by name. For an app's components it also does what lets them run: a registry of named objects
// and service classes (the CustomizationService that ServiceConfigurators fill), injection of @Inject fields and
// setters (by @Named name or by type), the lifecycle (initialise, start, stop, dispose, with the CONTEXT_STARTED
// notification and the graceful-shutdown drain), and the local queue manager and object store manager, both kept
// under the working directory.
package org.mule.runtime.core.internal.context;

import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.context.notification.FlowTraceManager;
import org.mule.runtime.core.api.context.notification.MuleContextNotification;
import org.mule.runtime.core.api.lifecycle.GracefulShutdownParticipantRegistry;
import org.mule.runtime.core.api.streaming.StreamCloserService;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.internal.config.DefaultFeatureFlaggingService;
import org.mule.runtime.core.internal.connector.SchedulerController;
import org.mule.runtime.core.internal.context.notification.DefaultNotificationManager;
import org.mule.runtime.core.internal.el.DefaultExpressionManager;
import org.mule.runtime.core.internal.profiling.NoOpProfilingService;
import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import org.mule.runtime.core.internal.store.SimpleObjectStoreManager;
import org.mule.runtime.core.internal.util.queue.TransactionalQueueManager;
import org.mule.runtime.core.privileged.el.GlobalBindingContextProvider;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;
import org.mule.runtime.tracer.customization.api.InitialSpanInfoProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

public class DefaultMuleContext implements MuleContext, CustomizationService, Injector, ConfigurationComponentLocator {

  private final MuleConfiguration configuration;
  private final ObjectSerializer objectSerializer;
  private final Map<String, Object> registry = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
  private SchedulerController schedulerController = () -> true;

  public DefaultMuleContext(MuleConfiguration configuration, ObjectSerializer objectSerializer) {
    this.configuration = configuration;
    this.objectSerializer = objectSerializer;
  }

  @Override
  public MuleConfiguration getConfiguration() {
    return configuration;
  }

  @Override
  public ObjectSerializer getObjectSerializer() {
    return objectSerializer;
  }

  public void setSchedulerController(SchedulerController schedulerController) {
    this.schedulerController = schedulerController;
  }

  public SchedulerController getSchedulerController() {
    return schedulerController;
  }

  public void registerObject(String key, Object value) {
    registry.put(key, value);
  }

  public Object lookupObject(String key) {
    return registry.get(key);
  }


  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMuleContext.class);

  /** The app context of the work running on this thread, for code that has no other way to reach it. */
  public static final ThreadLocal<MuleContext> currentMuleContext = new ThreadLocal<>();

  private final Map<String, Class<?>> serviceClasses = new LinkedHashMap<>();
  private final List<Object> lifecycleObjects = new ArrayList<>();
  private final DefaultNotificationManager notificationManager = new DefaultNotificationManager();
  private final SimpleSchedulerService schedulerService = new SimpleSchedulerService();
  private final DefaultExpressionManager expressionManager = new DefaultExpressionManager();
  private final DefaultFeatureFlaggingService featureFlaggingService = new DefaultFeatureFlaggingService();
  private final GracefulShutdownParticipantRegistry gracefulShutdownRegistry = new GracefulShutdownParticipantRegistry();
  private QueueManager queueManager;
  private ObjectStoreManager objectStoreManager;
  private long gracefulShutdownTimeout = 5000;
  private volatile boolean started;
  private volatile boolean stopping;
  private volatile boolean stopped;

  {
    registry.put("_muleContext", this);
    registry.put("_muleNotificationManager", notificationManager);
    registry.put("_muleSchedulerService", schedulerService);
    registry.put("_muleExpressionManager", expressionManager);
    registry.put("_muleFeatureFlaggingService", featureFlaggingService);
    registry.put("_muleGracefulShutdownParticipantRegistry", gracefulShutdownRegistry);
    registry.put("_muleProfilingService", new NoOpProfilingService());
    registry.put("_muleComponentTracerFactory", (ComponentTracerFactory<?>) (component, suffix, name) -> null);
    registry.put("_muleInitialSpanInfoProvider", (InitialSpanInfoProvider) (component, suffix, name) -> () -> suffix);
  }

  /** An app context with the given id, keeping its queues and persistent stores under the working directory. */
  public DefaultMuleContext(String id, File workingDirectory) {
    this(new MuleConfiguration() {

      public String getId() {
        return id;
      }

      public String getWorkingDirectory() {
        return workingDirectory.getAbsolutePath();
      }
    }, new JavaObjectSerializer());
    registry.put("_muleQueueManager", getLocalQueueManager());
    registry.put("_muleObjectStoreManager", getLocalObjectStoreManager());
  }

  // ---- CustomizationService

  @Override
  public <T> void registerCustomServiceClass(String serviceId, Class<T> serviceClass, boolean baseContext) {
    serviceClasses.put(serviceId, serviceClass);
  }

  /** Registers a ready-made service object under a name. */
  public <T> void registerCustomServiceImpl(String serviceId, T serviceImpl) {
    registry.put(serviceId, serviceImpl);
  }

  /** The object registered under a name, creating registered service classes first. */
  public <T> T lookupService(String name) {
    instantiateServices();
    return (T) registry.get(name);
  }

  public <T> T lookupObject(Class<T> type) {
    instantiateServices();
    for (Object o : registry.values()) {
      if (type.isInstance(o)) {
        return (T) o;
      }
    }
    return null;
  }

  private synchronized void instantiateServices() {
    if (serviceClasses.isEmpty()) {
      return;
    }
    Map<String, Class<?>> pending = new LinkedHashMap<>(serviceClasses);
    serviceClasses.clear();
    List<Object> created = new ArrayList<>();
    pending.forEach((name, cls) -> {
      try {
        Object o = cls.getDeclaredConstructor().newInstance();
        registry.put(name, o);
        created.add(o);
      } catch (ReflectiveOperationException e) {
        throw new MuleRuntimeException(createStaticMessage("Could not create service " + name), e);
      }
    });
    created.forEach(this::inject);
  }

  // ---- Injector

  @Override
  public <T> T inject(T object) {
    instantiateServices();
    if (object instanceof org.mule.runtime.core.api.context.MuleContextAware) {
      ((org.mule.runtime.core.api.context.MuleContextAware) object).setMuleContext(this);
    }
    for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.isAnnotationPresent(Inject.class)) {
          Object value = resolve(f.getType(), f.getAnnotation(Named.class));
          if (value != null) {
            try {
              f.setAccessible(true);
              f.set(object, value);
            } catch (IllegalAccessException e) {
              throw new MuleRuntimeException(e);
            }
          }
        }
      }
      for (Method m : c.getDeclaredMethods()) {
        if (m.isAnnotationPresent(Inject.class) && m.getParameterCount() == 1) {
          Object value = resolve(m.getParameterTypes()[0], m.getAnnotation(Named.class));
          if (value != null) {
            try {
              m.setAccessible(true);
              m.invoke(object, value);
            } catch (ReflectiveOperationException e) {
              throw new MuleRuntimeException(e);
            }
          }
        }
      }
    }
    return object;
  }

  private Object resolve(Class<?> type, Named named) {
    if (named != null) {
      return registry.get(named.value());
    }
    return lookupObject(type);
  }

  // ---- ConfigurationComponentLocator: finds registered components by their name (the root container)

  @Override
  public Optional<Component> find(Location location) {
    Object o = registry.get(location.toString());
    return o instanceof Component ? Optional.of((Component) o) : Optional.empty();
  }

  // ---- lifecycle

  public void initialise() throws InitialisationException {
    instantiateServices();
    for (Object o : new ArrayList<>(registry.values())) {
      if (o == this) {
        continue;
      }
      if (o instanceof GlobalBindingContextProvider) {
        expressionManager.addGlobalBindings(((GlobalBindingContextProvider) o).getBindingContext());
      }
      if (o instanceof Initialisable) {
        ((Initialisable) o).initialise();
      }
      lifecycleObjects.add(o);
    }
  }

  public void start() throws MuleException {
    for (Object o : lifecycleObjects) {
      if (o instanceof Startable) {
        ((Startable) o).start();
      }
    }
    started = true;
    // Only CONTEXT_STARTED is dispatched, unlike the runtime, which also sends CONTEXT_STARTING
    // before starting the objects.
    notificationManager.dispatch(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STARTED));
  }

  /** Lets graceful-shutdown participants drain, then stops the objects in reverse order and the schedulers. */
  public void stop() throws MuleException {
    stopping = true;
    gracefulShutdownRegistry.awaitDrain(gracefulShutdownTimeout);
    List<Object> reversed = new ArrayList<>(lifecycleObjects);
    Collections.reverse(reversed);
    for (Object o : reversed) {
      if (o instanceof Stoppable) {
        try {
          ((Stoppable) o).stop();
        } catch (Exception e) {
          LOGGER.warn("Could not stop " + o, e);
        }
      }
    }
    started = false;
    schedulerService.stop();
    // The runtime also sends CONTEXT_STOPPING before stopping anything; this stub sends only
    // CONTEXT_STOPPED.
    notificationManager.dispatch(new MuleContextNotification(this, MuleContextNotification.CONTEXT_STOPPED));
    stopping = false;
    stopped = true;
  }

  public void dispose() {
    for (Object o : lifecycleObjects) {
      if (o instanceof Disposable) {
        ((Disposable) o).dispose();
      }
    }
  }

  public void setGracefulShutdownTimeout(long millis) {
    this.gracefulShutdownTimeout = millis;
  }

  // ---- MuleContext

  public synchronized QueueManager getLocalQueueManager() {
    if (queueManager == null) {
      queueManager = new TransactionalQueueManager(new File(configuration.getWorkingDirectory()));
    }
    return queueManager;
  }

  public synchronized ObjectStoreManager getLocalObjectStoreManager() {
    if (objectStoreManager == null) {
      objectStoreManager = new SimpleObjectStoreManager(new File(configuration.getWorkingDirectory()));
    }
    return objectStoreManager;
  }

  public DefaultNotificationManager getNotificationManager() {
    return notificationManager;
  }

  public DefaultExpressionManager getExpressionManager() {
    return expressionManager;
  }

  public DefaultFeatureFlaggingService getFeatureFlaggingService() {
    return featureFlaggingService;
  }

  @Override
  public String getId() {
    return configuration.getId();
  }

  @Override
  public String getUniqueIdString() {
    return UUID.randomUUID().toString();
  }

  @Override
  public boolean isStarted() {
    return started;
  }

  @Override
  public boolean isStopping() {
    return stopping;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }


  @Override
  public SchedulerService getSchedulerService() {
    return schedulerService;
  }

  @Override
  public SchedulerConfig getSchedulerBaseConfig() {
    return SchedulerConfig.config();
  }

  @Override
  public StreamCloserService getStreamCloserService() {
    // Closes any AutoCloseable and only logs failures, unlike the runtime, which hands the stream
    // to a closer registered for its type.
    return stream -> {
      if (stream instanceof AutoCloseable) {
        try {
          ((AutoCloseable) stream).close();
        } catch (Exception e) {
          LOGGER.debug("Could not close stream", e);
        }
      }
    };
  }

  @Override
  public FlowTraceManager getFlowTraceManager() {
    // A new tracker that records nothing is returned on each call, unlike the runtime, which keeps
    // the flow call stacks.
    return new FlowTraceManager() {

      public void onFlowStart(org.mule.runtime.api.notification.EnrichedNotificationInfo info, String flowName) {}

      public void onFlowComplete(org.mule.runtime.api.notification.EnrichedNotificationInfo info) {}
    };
  }

  @Override
  public ClassLoader getExecutionClassLoader() {
    // The calling thread's context class loader, not the application's execution class loader that
    // the runtime returns.
    return Thread.currentThread().getContextClassLoader();
  }

  @Override
  public Injector getInjector() {
    return this;
  }
}
