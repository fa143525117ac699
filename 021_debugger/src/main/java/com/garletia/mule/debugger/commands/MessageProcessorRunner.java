/*
 * Replays a captured message through one message processor on its own thread and reports the
 * outcome to the debugger client. The command that creates the runner supplies the processor, the
 * snapshot and the flow. run rebuilds a Mule message from the snapshot, wraps it in a
 * request-response event owned by the flow, and processes it. A result is sent as a replay result,
 * and a MuleException or RuntimeException is sent as a replay exception; a resume event follows
 * either one.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.MessageSnapshot;
import com.garletia.mule.debugger.commons.MuleMessageFactory;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ReplayExceptionResponse;
import com.garletia.mule.debugger.response.ReplayResultResponse;
import com.garletia.mule.debugger.response.ResumeEvent;
import com.garletia.mule.debugger.server.ClientCommunicationService;
import com.garletia.mule.debugger.server.MuleMessageInfoBuilder;

import org.mule.DefaultMuleEvent;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;

public class MessageProcessorRunner extends Thread
{
    private final MuleContext context;
    private final MessageProcessor messageProcessor;
    private MessageSnapshot snapshot;
    private Flow flow;
    private final ClientCommunicationService clientCommunicationService;
    private String appName;
    private String path;

    public MessageProcessorRunner(String appName, String path,
                                  MuleContext context,
                                  MessageProcessor messageProcessor,
                                  MessageSnapshot snapshot, Flow flow, ClientCommunicationService clientCommunicationService)
    {
        this.context = context;
        this.messageProcessor = messageProcessor;
        this.snapshot = snapshot;
        this.flow = flow;
        this.clientCommunicationService = clientCommunicationService;
        this.appName = appName;
        this.path = path;
    }

    @Override
    public void run()
    {
        // Saved so the finally block can restore the thread's original loader once the replay
        // ends, including on failure.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try
        {
            // The application's execution class loader is installed first, so that rebuilding and
            // processing the message resolve the application's classes rather than the debugger's.
            Thread.currentThread().setContextClassLoader(context.getExecutionClassLoader());
            MuleMessage fromSnapshot = new MuleMessageFactory().createFromSnapshot(snapshot, context);
            MuleEvent defaultMuleEvent = new DefaultMuleEvent(fromSnapshot, MessageExchangePattern.REQUEST_RESPONSE, flow);
            MuleEvent process = messageProcessor.process(defaultMuleEvent);
            // The info describes the event returned by the processor and is labelled with the app
            // name and the replayed path.
            MuleMessageInfo muleMessageInfo = MuleMessageInfoBuilder.create(appName, process, messageProcessor, path);
            this.clientCommunicationService.sendEvent(new ReplayResultResponse(muleMessageInfo));
        } catch (MuleException e)
        {
            this.clientCommunicationService.sendEvent(new ReplayExceptionResponse(new RemoteDebugException("Replay error", e)));
        } catch (RuntimeException e)
        {
            this.clientCommunicationService.sendEvent(new ReplayExceptionResponse(new RemoteDebugException("Replay error", e)));
        }finally
        {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
        // Sent after the finally block, so the client is told to resume once a result or a caught
        // exception has been reported.
        this.clientCommunicationService.sendEvent(new ResumeEvent());
    }
}
