/*
 * Keeps a read-only copy of per-exception-class counts, taken from another summary at
 * construction.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepExceptionSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImmutableBatchStepExceptionSummary implements BatchStepExceptionSummary {

  private final Map<Class<? extends Exception>, Long> exceptionsCount;

  public ImmutableBatchStepExceptionSummary(BatchStepExceptionSummary summary) {
    // Copying into a new HashMap before wrapping detaches this view from later changes to the
    // source map.
    this.exceptionsCount = Collections.unmodifiableMap(new HashMap<>(summary.getExceptionsCount()));
  }

  @Override
  public Map<Class<? extends Exception>, Long> getExceptionsCount() {
    return exceptionsCount;
  }
}
