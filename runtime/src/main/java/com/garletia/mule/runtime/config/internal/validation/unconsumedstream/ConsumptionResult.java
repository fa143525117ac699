package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.util.Collections;
import java.util.List;

import org.mule.runtime.ast.api.ComponentAst;

/**
 * Outcome of a consumption analysis. Either all stream paths were consumed, or the analysis could not prove
 * consumption and carries the reference paths that were not consumed.
 */
record ConsumptionResult(boolean consumed, List<ComponentAst> unconsumedPaths) {

  /**
   * The consumed result always carries an empty path list, so callers can iterate it without a
   * null check.
   */
  static ConsumptionResult allConsumed() {
    return new ConsumptionResult(true, Collections.emptyList());
  }

  /**
   * The list is stored as given, not copied; a caller that mutates it afterwards changes this
   * result.
   */
  static ConsumptionResult notConsumed(List<ComponentAst> unconsumedPaths) {
    return new ConsumptionResult(false, unconsumedPaths);
  }
}
