package com.garletia.mule.runtime.module.batch.internal.tracing;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.tracing.customization.ComponentEventBasedInitialSpanInfoProvider;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;

/**
 * {@link ComponentEventBasedInitialSpanInfoProvider} implementation for Batch module.
 */
public class BatchComponentEventBasedInitialSpanInfoProvider extends ComponentEventBasedInitialSpanInfoProvider {

  /**
   * Creates a provider for the given {@link Component}.
   *
   * @param component the component that this {@link ComponentEventBasedInitialSpanInfoProvider} is associated with.
   */
  public BatchComponentEventBasedInitialSpanInfoProvider(Component component) {
    // The parent keeps the component, and get passes it on.
    super(component);
  }

  /**
   * The event is not consulted. Every event of the same component gets span info built only from
   * that component.
   */
  @Override
  public InitialSpanInfo get(CoreEvent coreEvent) {
    // Each call builds a new span info; nothing is cached between calls.
    return new BatchComponentExecutionInitialSpanInfo(component);
  }
}
