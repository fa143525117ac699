// Stand-in for the older-generation host's org.mule.util.xa.ResourceManagerException: called members only.
package org.mule.util.xa;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ResourceManagerException extends MuleException {
    public ResourceManagerException() { super(); }
    public ResourceManagerException(String message) { super(message); }
    public ResourceManagerException(Message message) { super(message); }
    public ResourceManagerException(Message message, Throwable cause) { super(message, cause); }
    public ResourceManagerException(Throwable cause) { super(cause); }
}
