// Stand-in for the host test kit's MuleContextUtils: a mocked app context that offers the services unit tests use
// (a real scheduler service, spied so tests can watch it; features off, no profiling or tracing, as the host's
// defaults) and an injector that hands @Inject members the context and its services.
package org.mule.tck.util;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.internal.config.DefaultFeatureFlaggingService;
import org.mule.runtime.core.internal.profiling.NoOpProfilingService;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.tracer.api.component.ComponentTracerFactory;
import org.mule.tck.SimpleUnitTestSupportSchedulerService;

public final class MuleContextUtils {

  private MuleContextUtils() {}

  public static MuleContext mockContextWithServices() {
    MuleContext muleContext = mock(MuleContext.class, RETURNS_DEEP_STUBS);
    SimpleUnitTestSupportSchedulerService schedulerService = spy(new SimpleUnitTestSupportSchedulerService());
    when(muleContext.getSchedulerService()).thenReturn(schedulerService);
    SimpleRegistry registry = new SimpleRegistry();
    registry.registerObject("_muleContext", muleContext);
    registry.registerObject("_muleSchedulerService", schedulerService);
    registry.registerObject("_muleFeatureFlaggingService", new DefaultFeatureFlaggingService());
    registry.registerObject("_muleProfilingService", new NoOpProfilingService());
    registry.registerObject("_muleComponentTracerFactory", (ComponentTracerFactory<?>) (component, suffix, name) -> null);
    when(muleContext.getInjector()).thenReturn(new Injector() {

      @Override
      public <T> T inject(T object) {
        return registry.inject(object);
      }
    });
    return muleContext;
  }

  /** A builder of a test event in a new event context. */
  public static CoreEvent.Builder eventBuilder() {
    return CoreEvent.builder(DefaultEventContext.create("test", null));
  }
}
