// Stand-in for the runtime host's TransformerException: a transformer failed on its source.
package org.mule.runtime.core.api.transformer;

import org.mule.runtime.api.exception.MuleException;

public class TransformerException extends MuleException {

  public TransformerException(String message, Throwable cause) {
    super(message, cause);
  }
}
