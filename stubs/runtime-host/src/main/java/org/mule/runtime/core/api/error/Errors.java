// Stand-in for the runtime host's Errors.
package org.mule.runtime.core.api.error;

import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.ast.api.error.ErrorTypeBuilder;
public final class Errors {
  public static final String CORE_NAMESPACE_NAME = "MULE";
  public static final ErrorType CRITICAL_ERROR_TYPE = ErrorTypeBuilder.builder().namespace(CORE_NAMESPACE_NAME).identifier("CRITICAL").build();
  public static final ErrorType CANCELLED_ERROR_TYPE = ErrorTypeBuilder.builder().namespace(CORE_NAMESPACE_NAME).identifier("CANCELLED").build();
  public static final class ComponentIdentifiers {
    public static final class Handleable {
      public static final ErrorType ANY = ErrorTypeBuilder.builder().namespace(CORE_NAMESPACE_NAME).identifier("ANY").build();
      public static final ErrorType UNKNOWN = ErrorTypeBuilder.builder().namespace(CORE_NAMESPACE_NAME).identifier("UNKNOWN").parentErrorType(ANY).build();
    }
  }
}
