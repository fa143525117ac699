package com.garletia.mule.runtime.module.batch.exception;

import static com.garletia.mule.runtime.module.batch.util.BatchUtils.getFullStackTraceWithoutMessages;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The exceptions a step has already seen, told apart by their stack traces without messages (older, exception-based form).
 */
@Deprecated
public class ExceptionHistory {

  private final Set<String> seen = ConcurrentHashMap.newKeySet();

  /**
   * Returns true the first time an exception with this stack trace (messages left out) is added, false afterwards.
   */
  public boolean add(Exception exception) {
    // With messages left out, the same failure with different per-record text counts once.
    return seen.add(getFullStackTraceWithoutMessages(exception));
  }
}
