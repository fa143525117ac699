// Stand-in for the older-generation host's org.mule.api.lifecycle.Callable: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleEventContext;

public interface Callable {
    Object onCall(MuleEventContext eventContext) throws Exception;
}
