// Stand-in for the runtime host's ResourceManagerException as the core transaction API names it.
package org.mule.runtime.core.api.transaction.xa;

import org.mule.runtime.api.i18n.I18nMessage;

public class ResourceManagerException extends org.mule.runtime.api.tx.xa.ResourceManagerException {

  public ResourceManagerException(I18nMessage message) {
    // The message only becomes the cause's text here; Mule keeps it as this exception's own
    // message.
    super(new IllegalStateException(message.getMessage()));
  }

  public ResourceManagerException(Throwable cause) {
    super(cause);
  }
}
