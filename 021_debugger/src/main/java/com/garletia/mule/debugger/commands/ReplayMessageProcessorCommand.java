/*
 * Replays a captured message snapshot against one message processor of a named flow, or against
 * the whole flow when no path is given. execute resolves the app's Mule context and the flow named
 * in the path, builds a map from each processor to its path string, then looks the processor up by
 * exact string match. A missing processor is reported to the client as an error event; otherwise a
 * MessageProcessorRunner is started and execute returns a void response straight away.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.MessageProcessorPath;
import com.garletia.mule.debugger.commons.MessageSnapshot;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.VoidResponse;
import com.garletia.mule.debugger.server.ClientCommunicationService;

import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.processor.DefaultMessageProcessorPathElement;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.mule.util.NotificationUtils;

public class ReplayMessageProcessorCommand extends AbstractCommand
{
    private String appName;
    private MessageSnapshot snapshot;
    private String path;

    public ReplayMessageProcessorCommand(MessageSnapshot snapshot, String appName, String path)
    {
        this.appName = appName;
        this.snapshot = snapshot;
        this.path = path;
    }

    public IDebuggerServerEvent execute()
    {
        MuleContext context = getMuleContextProvider().getMuleContext(appName);
        MessageProcessorPath messageProcessorPath = MessageProcessorPath.fromPath(path);
        String flowName = messageProcessorPath.getFlowName();
        Flow flow = (Flow) context.getRegistry().get(flowName);

        // A root element with no parent, named after the flow, is filled in by the flow with its
        // processors' elements; buildPaths then turns that tree into the path strings compared
        // against the client's path.
        final DefaultMessageProcessorPathElement pipeLinePathElement = new DefaultMessageProcessorPathElement(null, flow.getName());
        flow.addMessageProcessorPathElements(pipeLinePathElement);
        Map<MessageProcessor, String> messageProcessorPaths = NotificationUtils.buildPaths(pipeLinePathElement);

        ClientCommunicationService clientCommunicationService = getClientConnectionHandler().getClientCommunicationService();

        MessageProcessor o;
        // A null or blank path replays the snapshot through the entire flow rather than a single
        // processor.
        if (path == null || path.trim().isEmpty())
        {
            o = flow;
        }
        else
        {
            o = searchMessageProcessor(messageProcessorPaths, path);
            if (o == null)
            {
                clientCommunicationService.sendEvent(new ErrorResponse("Message processor with path '" + path + "' was not found at flow '" + flowName + "' in app '" + appName + "'"));
                return new VoidResponse();
            }
        }

        new MessageProcessorRunner(appName, path, context, o, snapshot, flow, clientCommunicationService).start();
        return new VoidResponse();
    }

    /**
     * Linear scan returning the first processor, in map iteration order, whose path equals the
     * given one exactly; null when none matches.
     */
    private MessageProcessor searchMessageProcessor(Map<MessageProcessor, String> messageProcessorPaths, String path)
    {
        MessageProcessor result = null;
        for (Map.Entry<MessageProcessor, String> messageProcessorStringEntry : messageProcessorPaths.entrySet())
        {
            if (messageProcessorStringEntry.getValue().equals(path))
            {
                result = messageProcessorStringEntry.getKey();
                break;
            }
        }
        return result;
    }
}
