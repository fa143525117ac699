// Stand-in for the older-generation host's org.mule.transport.ConnectException: called members only.
package org.mule.transport;

import org.mule.api.MuleException;
import org.mule.config.i18n.Message;

public class ConnectException extends MuleException {
    private final transient Object failed;

    public ConnectException(Message message, Throwable cause, Object failed) {
        super(message, cause);
        this.failed = failed;
    }

    public ConnectException(Throwable cause, Object failed) {
        super(cause);
        this.failed = failed;
    }

    public Object getFailed() { return failed; }
}
