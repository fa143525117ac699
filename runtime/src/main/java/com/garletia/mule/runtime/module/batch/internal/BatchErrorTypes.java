package com.garletia.mule.runtime.module.batch.internal;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.error.ErrorTypeBuilder;
import org.mule.runtime.core.api.error.Errors;

/**
 * Error types the batch module raises.
 */
public final class BatchErrorTypes {

  /**
   * Namespace of the types below; BATCH_ERROR_TYPE is BATCH:ERROR, a child of ANY, so handlers for
   * ANY also catch it.
   */
  public static final String BATCH_NAMESPACE = "BATCH";

  /** A failure of the batch module itself, or one whose error type is not known. */
  public static final ErrorType BATCH_ERROR_TYPE = ErrorTypeBuilder.builder()
      .namespace(BATCH_NAMESPACE)
      .identifier("ERROR")
      .parentErrorType(Errors.ComponentIdentifiers.Handleable.ANY)
      .build();

  private BatchErrorTypes() {}
}
