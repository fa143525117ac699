/*
 * Supplies span settings for batch steps: a fixed span name, default child-span behaviour, and a
 * location string built from a stored component location. Callers get one shared instance from the
 * static getter, and its location stays null until setLocation is called.
 */
package com.garletia.mule.runtime.module.batch.internal.tracing;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.profiling.tracing.event.span.AbstractDefaultAttributesResolvingSpanCustomizationInfo;
import org.mule.runtime.core.internal.profiling.tracing.event.span.CoreEventSpanUtils;
import org.mule.runtime.core.privileged.profiling.tracing.ChildSpanCustomizationInfo;
import org.mule.runtime.core.privileged.profiling.tracing.SpanCustomizationInfo;

public class BatchStepCustomizationInfo extends AbstractDefaultAttributesResolvingSpanCustomizationInfo {

  public static final String BATCH_STEP_SPAN_NAME = "batch-step";

  /**
   * The only instance, since the constructor is private, so any location set on it is seen by
   * every caller of the getter.
   */
  private static final SpanCustomizationInfo BATCH_STEP_CUSTOMIZATION_INFO = new BatchStepCustomizationInfo(BATCH_STEP_SPAN_NAME);

  public static SpanCustomizationInfo getBatchStepCustomizationInfo() {
    return BATCH_STEP_CUSTOMIZATION_INFO;
  }

  private final String name;
  private ComponentLocation location;

  private BatchStepCustomizationInfo(String name) {
    this.name = name;
  }

  @Override
  public String getName(CoreEvent coreEvent) {
    return name;
  }

  @Override
  public ChildSpanCustomizationInfo getChildSpanCustomizationInfo() {
    return ChildSpanCustomizationInfo.getDefaultChildSpanInfo();
  }

  @Override
  public String getLocationAsString(CoreEvent coreEvent) {
    return CoreEventSpanUtils.getLocationAsString(location);
  }

  public void setLocation(ComponentLocation location) {
    this.location = location;
  }
}
