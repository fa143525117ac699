// Stand-in for the older-generation host's org.mule.transport.ConnectException: called members only.
package org.mule.transport;

import org.mule.api.MuleException;

public class ConnectException extends MuleException {
    public ConnectException(Throwable cause, Object failed) { super(cause); }
}
