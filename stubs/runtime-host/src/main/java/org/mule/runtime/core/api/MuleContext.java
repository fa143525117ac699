// Stand-in for the runtime host type org.mule.runtime.core.api.MuleContext: called members only.
package org.mule.runtime.core.api;

import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.core.api.config.MuleConfiguration;
public interface MuleContext {
  SchedulerConfig getSchedulerBaseConfig();
  ClassLoader getExecutionClassLoader();
  Injector getInjector();
  MuleConfiguration getConfiguration();
}
