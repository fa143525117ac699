// Stand-in for the runtime host's failed authentication of a request: called members only.
package org.mule.runtime.oauth.api.exception;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class RequestAuthenticationException extends MuleException {

  public RequestAuthenticationException(I18nMessage message) {
    super(message);
  }
}
