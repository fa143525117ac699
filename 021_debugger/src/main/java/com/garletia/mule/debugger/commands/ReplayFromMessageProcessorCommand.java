/*
 * Replays a captured message snapshot starting from the processor at a given path, continuing
 * through the processors that follow it in each enclosing level. execute resolves the flow named
 * by the path, builds a replay chain from the flow's processor path tree, and starts a
 * MessageProcessorRunner thread. Results therefore reach the client later as events, while execute
 * itself returns a void response. At each level of the path the chain keeps the matched element
 * and its later siblings, and intercepting processors take whatever follows them as their
 * listener.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.MessageProcessorPath;
import com.garletia.mule.debugger.commons.MessageProcessorPathNode;
import com.garletia.mule.debugger.commons.MessageSnapshot;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.ReplayExceptionResponse;
import com.garletia.mule.debugger.response.VoidResponse;
import com.garletia.mule.debugger.server.ClientCommunicationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.processor.DefaultMessageProcessorPathElement;
import org.mule.api.processor.InterceptingMessageProcessor;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.api.processor.MessageProcessorPathElement;
import org.mule.construct.Flow;
import org.mule.processor.chain.DefaultMessageProcessorChain;
import org.mule.processor.chain.DefaultMessageProcessorChainBuilder;

public class ReplayFromMessageProcessorCommand extends AbstractCommand
{
    private String appName;
    private MessageSnapshot snapshot;
    private String path;

    public ReplayFromMessageProcessorCommand(MessageSnapshot snapshot, String appName, String path)
    {
        this.appName = appName;
        this.snapshot = snapshot;
        this.path = path;
    }

    @Override
    public IDebuggerServerEvent execute()
    {
        MuleContext context = this.getMuleContextProvider().getMuleContext(this.appName);
        MessageProcessorPath messageProcessorPath = MessageProcessorPath.fromPath(this.path);
        String flowName = messageProcessorPath.getFlowName();
        // The registry entry under the path's flow name must be a Flow; any other object fails
        // this cast.
        Flow flow = (Flow) context.getRegistry().get(flowName);
        ClientCommunicationService clientCommunicationService = this.getClientConnectionHandler().getClientCommunicationService();
        Object o;
        if (this.path == null || this.path.trim().isEmpty())
        {
            o = flow;
        }
        else
        {
            try
            {
                o = buildMessageProcessorChain(flow, this.path);
            } catch (Exception e)
            {
                // Failures while building the chain are returned directly as the command's
                // response, and no runner is started.
                return new ReplayExceptionResponse(new RemoteDebugException("Error while replay appName :'" + this.appName + "',path :'" + this.path + "'", e));
            }
        }
        // Both chain builders return a chain object, so o is null here only when the path is blank
        // and the registry held no flow under that name.
        if( o == null)
        {
            clientCommunicationService.sendEvent(new ErrorResponse("Message processor with path '" + this.path + "' was not found at flow '" + flowName + "' in app '" + this.appName + "'"));
            return new VoidResponse();
        }
        new MessageProcessorRunner(
                this.appName,
                this.path,
                context,
                (MessageProcessor) o,
                this.snapshot,
                flow,
                clientCommunicationService).start();
        return new VoidResponse();
    }


    public MessageProcessor buildMessageProcessorChain(Flow flow, String path) throws MuleException
    {
        // A root element named after the flow receives the flow's whole processor path tree, which
        // is then searched by name.
        DefaultMessageProcessorPathElement pipeLinePathElement = new DefaultMessageProcessorPathElement(null, flow.getName());
        flow.addMessageProcessorPathElements(pipeLinePathElement);
        MessageProcessorPath messageProcessorPath = MessageProcessorPath.fromPath(path);
        List<MessageProcessorPathElement> children = pipeLinePathElement.getChildren();
        for (MessageProcessorPathElement child : children)
        {
            // Only the first top-level child whose name equals the name of the path's type
            // constant is searched.
            if (child.getName().equals(messageProcessorPath.getType().name()))
            {
                return buildMessageProcessor(0, messageProcessorPath.getNodes(), child);
            }
        }
        // When no top-level child matches, an empty chain is returned, so the replay runs the
        // snapshot through no processors.
        return DefaultMessageProcessorChain.from(Collections.<MessageProcessor>emptyList());
    }

    /**
     * Builds the processors to replay at one level of the path tree, where position indexes nodes
     * and pathElement's children hold nodes[position]. For example, with nodes [a,b] and children
     * [x,a,y], x is skipped and the call recurses into a. Inside a, children [c,b,d] give the
     * chain [b,d]. y is then appended, so the result is a chain of [chain(b,d), y]. If no child
     * matches, the list stays empty and an empty chain is returned.
     */
    public MessageProcessor buildMessageProcessor(int position, List<MessageProcessorPathNode> nodes,
                                                  MessageProcessorPathElement pathElement) throws MuleException
    {
        List<MessageProcessor> processors = new ArrayList<>();
        // At the last node the matched element itself starts the replay, and once it is found
        // every later sibling is added too.
        if (nodes.size() - 1 == position)
        {
            boolean found = false;
            for (MessageProcessorPathElement processorPathElement : pathElement.getChildren())
            {
                if (processorPathElement.getName().equals(nodes.get(position).getElementName()))
                {
                    processors.add(processorPathElement.getMessageProcessor());
                    found = true;
                } else if (found)
                {
                    processors.add(processorPathElement.getMessageProcessor());
                }
            }
        } else
        {
            boolean found = false;
            for (MessageProcessorPathElement processorPathElement : pathElement.getChildren())
            {
                if (processorPathElement.getName().equals(nodes.get(position).getElementName()))
                {
                    // At an inner node the matched element is replaced by the chain built from its
                    // own children, so the processors that come before the target inside it are
                    // skipped.
                    processors.add(buildMessageProcessor(position + 1, nodes, processorPathElement));
                    found = true;
                } else if (found)
                {
                    processors.add(processorPathElement.getMessageProcessor());
                }
            }
        }
        return new ReplayMessageProcessorChainBuilder().chain(processors).build();
    }


    /**
     * Walks the processors from last to first, prepending each one. An intercepting processor
     * takes the processors after it as its listener chain. For example, [p1,i2,p3] becomes
     * [p1,i2], with p3 as the listener of i2.
     */
    private static class ReplayMessageProcessorChainBuilder extends DefaultMessageProcessorChainBuilder
    {
        @Override
        public MessageProcessorChain build() throws MuleException
        {
            // tempList holds, in forward order, the processors after the most recent intercepting
            // processor seen so far.
            LinkedList<MessageProcessor> tempList = new LinkedList<>();
            for (int i = processors.size() - 1; i >= 0; i--)
            {
                MessageProcessor processor = initializeMessageProcessor(processors.get(i));
                if (processor instanceof InterceptingMessageProcessor)
                {
                    // An intercepting processor with nothing after it keeps whatever listener it
                    // already has.
                    if (!tempList.isEmpty())
                    {
                        ((InterceptingMessageProcessor) processor).setListener(DefaultMessageProcessorChain.from(tempList));
                    }
                    // The followers now sit inside the interceptor's listener, so the outer list
                    // restarts with the interceptor alone and earlier processors are prepended in
                    // front of it.
                    tempList = new LinkedList<>();
                    tempList.addFirst(processor);
                }
                else
                {
                    tempList.addFirst(processor);
                }


            }
            // What remains is the outer sequence, from the first processor up to and including the
            // first intercepting one.
            DefaultMessageProcessorChain chain = createOuterChain(tempList);
            return buildMessageProcessorChain(chain);
        }
    }

}
