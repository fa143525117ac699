/*
 * Keeps a read-only copy of a step's error counts by error type, taken once from another summary;
 * a null source gives an empty map.
 */
package com.garletia.mule.runtime.module.batch.privileged;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepErrorSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.message.ErrorType;

public class ImmutableBatchStepErrorSummary implements BatchStepErrorSummary {

  private static final long serialVersionUID = 7429831056928547123L;

  private final Map<ErrorType, Long> errors;

  public ImmutableBatchStepErrorSummary(BatchStepErrorSummary summary) {
    // The counts are copied into a new HashMap before wrapping, so later changes to the source
    // summary do not show here.
    this.errors =
        summary != null ? Collections.unmodifiableMap(new HashMap<>(summary.getErrorsCount())) : Collections.emptyMap();
  }

  @Override
  public Map<ErrorType, Long> getErrorsCount() {
    return errors;
  }
}
