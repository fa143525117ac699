// Stand-in for the older-generation host's org.mule.api.source.MessageSource: called members only.
package org.mule.api.source;

import org.mule.api.processor.MessageProcessor;

public interface MessageSource {
    void setListener(MessageProcessor listener);
}
