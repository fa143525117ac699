// Stand-in for the older-generation host's org.mule.api.processor.MessageProcessors: called members only.
package org.mule.api.processor;

public class MessageProcessors {
    /** A chain of the one processor. */
    public static MessageProcessor singletonChain(MessageProcessor mp) {
        // Not a chain and passes no lifecycle; the host returns a chain.
        return event -> mp.process(event);
    }
}
