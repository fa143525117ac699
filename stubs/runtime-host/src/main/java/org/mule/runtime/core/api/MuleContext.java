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
  // A context that does not keep these (a test's own host) answers with the defaults below: its configuration's
  // id, a fresh unique id, started for as long as it exists, and no services it was not given.
  default String getId() { return getConfiguration().getId(); }
  default String getUniqueIdString() { return java.util.UUID.randomUUID().toString(); }
  default boolean isStarted() { return true; }
  default boolean isStopping() { return false; }
  default boolean isStopped() { return false; }
  /**
   * This stub throws here, unlike Mule, whose context returns its scheduler service.
   */
  default org.mule.runtime.api.scheduler.SchedulerService getSchedulerService() {
    throw new UnsupportedOperationException("This context has no scheduler service");
  }
  default org.mule.runtime.core.api.event.EventContextService getEventContextService() {
    throw new UnsupportedOperationException("This context has no event context service");
  }
  default org.mule.runtime.api.config.custom.CustomizationService getCustomizationService() {
    throw new UnsupportedOperationException("This context has no customization service");
  }
  default org.mule.runtime.core.api.streaming.StreamCloserService getStreamCloserService() {
    throw new UnsupportedOperationException("This context has no stream closer service");
  }
  default org.mule.runtime.core.api.context.notification.FlowTraceManager getFlowTraceManager() {
    throw new UnsupportedOperationException("This context has no flow trace manager");
  }
  /** Java serialization in the app's class loader, unless the context has its own serializer. */
  default ObjectSerializer getObjectSerializer() { return new JavaObjectSerializer(getExecutionClassLoader()); }
  /** The app's notification manager: one per context. */
  default org.mule.runtime.core.api.context.notification.ServerNotificationManager getNotificationManager() {
    return org.mule.runtime.core.api.context.notification.ServerNotificationManager.of(this);
  }
}
