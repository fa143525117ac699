// Stand-in for the runtime host's checked exception base: called members only.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception {

  public MuleException(I18nMessage message) {
    super(message.getMessage());
  }

  public MuleException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }

  public MuleException(Throwable cause) {
    super(cause);
  }
}
