// Stand-in for the runtime host's application context: configuration, serializer, scheduler controller and the
// objects registered by name.
package org.mule.runtime.core.internal.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.connector.SchedulerController;

public class DefaultMuleContext implements MuleContext {

  private final MuleConfiguration configuration;
  private final ObjectSerializer objectSerializer;
  private final Map<String, Object> registry = new ConcurrentHashMap<>();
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
  public SchedulerConfig getSchedulerBaseConfig() {
    return SchedulerConfig.config();
  }

  @Override
  public ClassLoader getExecutionClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /**
   * Hands this context to the objects that ask for it.
   */
  @Override
  public Injector getInjector() {
    return new Injector() {

      @Override
      public <T> T inject(T object) {
        if (object instanceof MuleContextAware) {
          ((MuleContextAware) object).setMuleContext(DefaultMuleContext.this);
        }
        return object;
      }
    };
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
}
