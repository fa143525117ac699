// Stand-in for the runtime host's expression failure.
package org.mule.runtime.core.api.expression;

import org.mule.runtime.api.exception.MuleRuntimeException;

public class ExpressionRuntimeException extends MuleRuntimeException {

  public ExpressionRuntimeException(String message) { super(message); }

  public ExpressionRuntimeException(String message, Throwable cause) { super(message, cause); }
}
