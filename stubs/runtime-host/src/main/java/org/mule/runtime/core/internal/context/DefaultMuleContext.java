// Stand-in for the runtime host's application context: configuration, serializer, scheduler controller and the
// objects registered by name.
package org.mule.runtime.core.internal.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.MuleContext;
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
