// Stand-in for the runtime host type org.mule.runtime.api.connection.ConnectionException: called members only.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
public class ConnectionException extends MuleException {
  public ConnectionException(String message) { super(new I18nMessage(message)); }
  public ConnectionException(String message, Throwable cause) { super(new I18nMessage(message), cause); }
  public ConnectionException(Throwable cause) { super(cause); }
}
