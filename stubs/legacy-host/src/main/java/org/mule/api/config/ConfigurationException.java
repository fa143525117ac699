// Stand-in for the older-generation host's org.mule.api.config.ConfigurationException: called members only.
package org.mule.api.config;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ConfigurationException extends MuleException {
    public ConfigurationException(Message message) { super(message); }
    public ConfigurationException(Message message, Throwable cause) { super(message, cause); }
    public ConfigurationException(Throwable cause) { super(cause); }
}
