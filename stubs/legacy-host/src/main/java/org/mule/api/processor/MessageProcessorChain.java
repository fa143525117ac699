// Stand-in for the older-generation host's org.mule.api.processor.MessageProcessorChain: processors run as one.
package org.mule.api.processor;

public interface MessageProcessorChain extends MessageProcessor {
}
