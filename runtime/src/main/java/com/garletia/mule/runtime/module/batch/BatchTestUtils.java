/*
 * Shared error types and factory helpers for building batch errors in tests. The error types form
 * a small two-level hierarchy: MULE_ANY has no parent, and each of the others has MULE_ANY as its
 * parent. Each helper wraps an exception in a Mule error of the given type and turns it into a
 * batch error through fromError.
 */
package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.batch.internal.error.DefaultBatchError.fromError;
import static org.mule.runtime.ast.api.error.ErrorTypeBuilder.builder;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.core.api.error.Errors;
import org.mule.runtime.core.internal.message.ErrorBuilder;

public class BatchTestUtils {

  /**
   * The root of the hierarchy, with no parent type; the other five constants below all name it as
   * their parent.
   */
  public static final ErrorType MULE_ANY = builder()
      .namespace(Errors.CORE_NAMESPACE_NAME)
      .identifier("ANY")
      .build();
  public static final ErrorType MULE_UNKNOWN = builder()
      .namespace(Errors.CORE_NAMESPACE_NAME)
      .identifier("UNKNOWN")
      .parentErrorType(MULE_ANY)
      .build();
  public static final ErrorType HTTP_CONNECTIVITY = builder()
      .namespace("HTTP")
      .identifier("CONNECTIVITY")
      .parentErrorType(MULE_ANY)
      .build();
  public static final ErrorType HTTP_TIMEOUT = builder()
      .namespace("HTTP")
      .identifier("TIMEOUT")
      .parentErrorType(MULE_ANY)
      .build();
  public static final ErrorType DB_CONNECTIVITY = builder()
      .namespace("DB")
      .identifier("CONNECTIVITY")
      .parentErrorType(MULE_ANY)
      .build();
  public static final ErrorType MULE_COMPOSITE_ROUTING = builder()
      .namespace("MULE")
      .identifier("COMPOSITE_ROUTING")
      .parentErrorType(MULE_ANY)
      .build();


  /**
   * Builds a Mule error from the exception and type, with no detailed description, then converts
   * it to a batch error.
   */
  public static BatchError buildBatchError(Exception exception, ErrorType errorType) {
    return fromError(ErrorBuilder.builder(exception).errorType(errorType).build());
  }

  /**
   * Same as the two-argument form, but also sets the detailed description on the Mule error.
   */
  public static BatchError buildBatchError(Exception exception, ErrorType errorType, String description) {
    return fromError(ErrorBuilder.builder(exception).errorType(errorType).detailedDescription(description).build());
  }

  /**
   * Each call creates a new exception, so repeated calls yield distinct errors that all share the
   * MULE_ANY type.
   */
  public static BatchError buildBatchError() {
    return fromError(ErrorBuilder.builder(new Exception()).errorType(MULE_ANY).build());
  }
}
