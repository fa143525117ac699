package com.garletia.mule.runtime.example.host;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.config.Feature;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;
import org.mule.runtime.api.store.SimpleMemoryObjectStore;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.el.SimpleExpressionLanguage;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;

/**
 * The host's part for the examples and tests: an application context (a DefaultMuleContext, as the host hands its
 * service configurators and their services) with a registry of the services the runtime hands to components (by type and by
 * name), injection of {@code @Inject} fields and setters from it, and plain in-memory services: object stores, locks, an io
 * scheduler, feature flags and the expression language stand-in.
 */
public class MiniHost extends DefaultMuleContext implements Injector, MuleContext {

  /**
   * Insertion order matters: a lookup by type returns the first registered service that matches.
   */
  private final Map<String, Object> registry = new LinkedHashMap<>();
  private final Set<Feature> enabledFeatures = ConcurrentHashMap.newKeySet();
  private final String artifactId;
  private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();
  private final Map<String, Lock> locks = new ConcurrentHashMap<>();

  public MiniHost(String artifactId) {
    // The same configuration is registered under "_muleConfiguration" below and returned by
    // getConfiguration.
    super((MuleConfiguration) () -> artifactId, new JavaObjectSerializer());
    this.artifactId = artifactId;
    SimpleExpressionLanguage el = new SimpleExpressionLanguage();
    register("_muleExpressionLanguage", el);
    // Lets fields injected with MuleContext receive this host.
    register("_muleContext", this);
    // Every feature is off until enable is called.
    register("_muleFeatureFlaggingService", (FeatureFlaggingService) enabledFeatures::contains);
    // One lock per id: the same id always returns the same ReentrantLock.
    register("_muleLockFactory", (LockFactory) id -> locks.computeIfAbsent(id, k -> new ReentrantLock()));
    register("_muleObjectStoreManager", new ObjectStoreManager() {

      @Override
      public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings) {
        // Settings are ignored; the same name always returns the same in-memory store.
        return (T) stores.computeIfAbsent(name, n -> new SimpleMemoryObjectStore<>());
      }
    });
    register("_muleSchedulerService", new SchedulerService() {

      @Override
      public Scheduler ioScheduler(SchedulerConfig config) {
        // Each call makes a new scheduler with two core threads; nothing here shares or stops
        // them.
        return new PoolScheduler(config.getSchedulerName());
      }

      @Override
      public boolean isCurrentThreadForCpuWork() {
        return false;
      }

      @Override
      public Scheduler cpuIntensiveScheduler() {
        return new PoolScheduler("cpu-intensive");
      }

      @Override
      public Scheduler customScheduler(SchedulerConfig config) {
        return new PoolScheduler(config.getSchedulerName());
      }
    });
    register("_muleConfiguration", (MuleConfiguration) () -> artifactId);
  }

  /**
   * Registering an existing name replaces the service but keeps its original place in the type
   * lookup order.
   */
  public MiniHost register(String name, Object service) {
    registry.put(name, service);
    return this;
  }

  public void enable(Feature feature) {
    enabledFeatures.add(feature);
  }

  /**
   * Unchecked: a wrong expected type fails with ClassCastException at the caller.
   */
  public <T> T lookup(String name) {
    return (T) registry.get(name);
  }

  public <T> Optional<T> lookup(Class<T> type) {
    return registry.values().stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  /** Injects and returns the object. */
  @Override
  public <T> T inject(T object) {
    try {
      // Walks from the concrete class up to, but not including, Object, so inherited @Inject
      // members are filled too.
      for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (field.isAnnotationPresent(Inject.class)) {
            Object value = resolve(field.getGenericType(), field.getAnnotation(Named.class));
            // With nothing to inject, the field keeps whatever value it already has.
            if (value != null) {
              field.setAccessible(true);
              field.set(object, value);
            }
          }
        }
        for (Method method : c.getDeclaredMethods()) {
          // Only one-parameter @Inject methods are called; others are skipped.
          if (method.isAnnotationPresent(Inject.class) && method.getParameterCount() == 1) {
            Object value = resolve(method.getGenericParameterTypes()[0], method.getAnnotation(Named.class));
            if (value != null) {
              method.setAccessible(true);
              method.invoke(object, value);
            }
          }
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    return object;
  }

  private Object resolve(Type type, Named named) {
    // Optional<X> is resolved as X and always receives an Optional, which is empty when nothing
    // matches.
    boolean optional = type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Optional.class;
    Type target = optional ? ((ParameterizedType) type).getActualTypeArguments()[0] : type;
    // A generic target matches on its raw class, so a Map<String, X> field accepts any registered
    // Map.
    Class<?> raw = (Class<?>) (target instanceof ParameterizedType ? ((ParameterizedType) target).getRawType() : target);
    // @Named looks only at that name in the registry; otherwise the first service of a matching
    // type is used.
    Object value = named != null ? registry.get(named.value()) : lookup(raw).orElse(null);
    if (value == null) {
      // what the application context itself offers (notifications, graceful shutdown, profiling ...)
      value = named != null ? lookupObject(named.value()) : lookupObject(raw);
    }
    // A service of the wrong type is dropped, so the member is left alone.
    if (value != null && !raw.isInstance(value)) {
      value = null;
    }
    return optional ? Optional.ofNullable(value) : value;
  }

  public ExpressionLanguage getExpressionLanguage() {
    return lookup("_muleExpressionLanguage");
  }

  @Override
  public SchedulerConfig getSchedulerBaseConfig() {
    return SchedulerConfig.config();
  }

  @Override
  public ClassLoader getExecutionClassLoader() {
    return MiniHost.class.getClassLoader();
  }

  @Override
  public Injector getInjector() {
    return this;
  }

  @Override
  public MuleConfiguration getConfiguration() {
    return lookup("_muleConfiguration");
  }

  private static final class PoolScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

    private final String name;

    PoolScheduler(String name) {
      // Two core threads per scheduler.
      super(2);
      this.name = name;
    }

    @Override
    public void stop() {
      // Stops at once: queued tasks are dropped and running ones are interrupted.
      shutdownNow();
    }

    @Override
    public String getName() {
      return name;
    }
  }

}
