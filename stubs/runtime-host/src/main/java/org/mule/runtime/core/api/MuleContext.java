// Stand-in for the runtime host type org.mule.runtime.core.api.MuleContext: called members only.
package org.mule.runtime.core.api;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.core.internal.serialization.JavaObjectSerializer;
public interface MuleContext {
  SchedulerConfig getSchedulerBaseConfig();
  ClassLoader getExecutionClassLoader();
  Injector getInjector();
  MuleConfiguration getConfiguration();
  /** Java serialization in the app's class loader, unless the context has its own serializer. */
  default ObjectSerializer getObjectSerializer() { return new JavaObjectSerializer(getExecutionClassLoader()); }
}
