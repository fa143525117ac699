// Stand-in for the older-generation host's org.mule.construct.Flow: a named flow of an application: its message
// source, its processors and its exception strategy. Processing runs the processors injected before (through the
// dynamic pipeline), the flow's own, then those injected after; a failure goes to the exception strategy.
package org.mule.construct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.exception.MessagingExceptionHandler;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.source.MessageSource;

public class Flow implements FlowConstruct, MessageProcessor {
    private final String name;
    private final MuleContext muleContext;
    private final List<MessageProcessor> messageProcessors = new ArrayList<>();
    private MessageSource messageSource;
    private MessagingExceptionHandler exceptionListener;
    private volatile List<MessageProcessor> injectedBefore = Collections.emptyList();
    private volatile List<MessageProcessor> injectedAfter = Collections.emptyList();
    private String pipelineId;

    public Flow(String name, MuleContext muleContext) {
        this.name = name;
        this.muleContext = muleContext;
    }

    public String getName() { return name; }
    public MuleContext getMuleContext() { return muleContext; }
    public MessageSource getMessageSource() { return messageSource; }
    public void setMessageSource(MessageSource messageSource) { this.messageSource = messageSource; }
    public List<MessageProcessor> getMessageProcessors() { return messageProcessors; }
    public void setMessageProcessors(List<MessageProcessor> processors) { messageProcessors.clear(); messageProcessors.addAll(processors); }
    public MessagingExceptionHandler getExceptionListener() { return exceptionListener; }
    public void setExceptionListener(MessagingExceptionHandler exceptionListener) { this.exceptionListener = exceptionListener; }

    public MuleEvent process(MuleEvent event) throws MuleException {
        MuleEvent current = event;
        try {
            for (List<MessageProcessor> part : List.of(injectedBefore, messageProcessors, injectedAfter)) {
                for (MessageProcessor processor : part) {
                    if (current == null) return null;
                    current = processor.process(current);
                }
            }
            return current;
        } catch (MuleException | RuntimeException e) {
            if (exceptionListener == null) throw e;
            return exceptionListener.handleException(e, current);
        }
    }

    /** The pipeline of this flow that processors are injected into; one id owns it at a time. */
    public DynamicPipeline dynamicPipeline(String id) throws MuleException {
        if (pipelineId != null && !pipelineId.equals(id)) throw new MuleException("Dynamic pipeline of flow " + name + " is owned by another id") { };
        pipelineId = id;
        return new DynamicPipeline();
    }

    /** Processors to put before and after the flow's own; applied by resetAndUpdate, removed by reset. */
    public class DynamicPipeline {
        private final List<MessageProcessor> before = new ArrayList<>();
        private final List<MessageProcessor> after = new ArrayList<>();

        public DynamicPipeline injectBefore(MessageProcessor... processors) { return injectBefore(List.of(processors)); }
        public DynamicPipeline injectBefore(List<MessageProcessor> processors) { before.addAll(processors); return this; }
        public DynamicPipeline injectAfter(MessageProcessor... processors) { return injectAfter(List.of(processors)); }
        public DynamicPipeline injectAfter(List<MessageProcessor> processors) { after.addAll(processors); return this; }

        public String resetAndUpdate() throws MuleException {
            injectedBefore = new ArrayList<>(before);
            injectedAfter = new ArrayList<>(after);
            return pipelineId;
        }

        public String reset() throws MuleException {
            injectedBefore = Collections.emptyList();
            injectedAfter = Collections.emptyList();
            return pipelineId;
        }
    }
}
