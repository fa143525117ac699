// Stand-in for the older-generation host's org.mule.api.registry.RegistrationException: called members only.
package org.mule.api.registry;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class RegistrationException extends MuleException {
    public RegistrationException(Message message) { super(message); }
    public RegistrationException(Message message, Throwable cause) { super(message, cause); }
    public RegistrationException(Throwable cause) { super(cause); }
}
