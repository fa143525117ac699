package com.garletia.mule.runtime.module.batch.error;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The distinct errors records of one job instance have failed with in one step.
 */
public class ErrorHistory {

  private final Set<String> seen = ConcurrentHashMap.newKeySet();
  private final List<BatchError> errors = new CopyOnWriteArrayList<>();

  /**
   * Returns true when no error with the same type and detailed description was added before; only such errors are kept.
   */
  public boolean add(BatchError error) {
    // The concurrent set makes check-and-add atomic, so two callers adding the same error never
    // both keep it. One type with two descriptions gives two entries.
    if (seen.add(error.getErrorType() + " - " + error.getDetailedDescription())) {
      errors.add(error);
      return true;
    }
    return false;
  }

  /** The distinct errors, in the order they first came. */
  public List<BatchError> getErrors() {
    // The live list, not a copy; being copy-on-write, it can be iterated while errors are still
    // added.
    return errors;
  }
}
