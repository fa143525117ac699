/*
 * Describes the initial tracing span for a component's execution, inheriting everything from the
 * parent except the name, which is fixed to "batch-step".
 */
package com.garletia.mule.runtime.module.batch.internal.tracing;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.core.api.tracing.customization.ComponentExecutionInitialSpanInfo;

public class BatchComponentExecutionInitialSpanInfo extends ComponentExecutionInitialSpanInfo {

  public static final String BATCH_STEP_SPAN_NAME = "batch-step";

  public BatchComponentExecutionInitialSpanInfo(Component component) {
    super(component);
  }

  /**
   * Returns the constant whatever component was passed in, so every instance gives the same span
   * name.
   */
  @Override
  public String getName() {
    return BATCH_STEP_SPAN_NAME;
  }
}
