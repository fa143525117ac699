// Stand-in for the runtime host type org.mule.runtime.core.api.config.ConfigurationException: called members only.
package org.mule.runtime.core.api.config;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;
public class ConfigurationException extends MuleException {
  public ConfigurationException(I18nMessage message) { super(message); }
  public ConfigurationException(I18nMessage message, Throwable cause) { super(message, cause); }
  public ConfigurationException(Throwable cause) { super(cause); }
}
