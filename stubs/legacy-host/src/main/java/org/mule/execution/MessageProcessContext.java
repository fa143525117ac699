// Stand-in for the older-generation host's org.mule.execution.MessageProcessContext: called members only.
package org.mule.execution;

import org.mule.api.source.MessageSource;

public interface MessageProcessContext {
    MessageSource getMessageSource();
    boolean supportsAsynchronousProcessing();
}
