// Stand-in for the older-generation host's org.mule.processor.chain.DefaultMessageProcessorChainBuilder: called members only.
package org.mule.processor.chain;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;

/** Builds a processor that runs the chained processors in order, each on the event the one before returned. */
public class DefaultMessageProcessorChainBuilder {
    private final List<MessageProcessor> processors = new ArrayList<>();

    public DefaultMessageProcessorChainBuilder chain(List<? extends MessageProcessor> mps) {
        processors.addAll(mps);
        return this;
    }

    public org.mule.api.processor.MessageProcessorChain build() throws org.mule.api.MuleException {
        final List<MessageProcessor> chain = new ArrayList<>(processors);
        return event -> {
            MuleEvent current = event;
            for (MessageProcessor mp : chain) {
                if (current == null) break;
                current = mp.process(current);
            }
            return current;
        };
    }
}
