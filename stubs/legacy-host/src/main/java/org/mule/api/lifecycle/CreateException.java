// Stand-in for the older-generation host's org.mule.api.lifecycle.CreateException: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class CreateException extends MuleException {
    /**
     * This stub drops the component; the host's exception keeps it.
     */
    public CreateException(Message message, Object component) { super(message); }
    public CreateException(Throwable cause, Object component) { super(cause); }
}
