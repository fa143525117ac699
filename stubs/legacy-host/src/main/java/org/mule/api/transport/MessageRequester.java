// Stand-in for the older-generation host's org.mule.api.transport.MessageRequester: called members only.
package org.mule.api.transport;

import org.mule.api.MuleMessage;

public interface MessageRequester {
    MuleMessage request(long timeout) throws Exception;
}
