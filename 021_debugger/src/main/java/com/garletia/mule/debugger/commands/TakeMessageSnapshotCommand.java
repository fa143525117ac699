/*
 * Captures the Mule message held in the debugging context as a MessageSnapshot and returns it
 * wrapped in a response event. It first resolves the current message processor's path, then passes
 * that path and the application name to MessageSnapshotFactory.create, which may swap reader or
 * stream payloads and properties on the live message for fresh copies.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.commons.MessageSnapshot;
import com.garletia.mule.debugger.commons.MessageSnapshotFactory;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.MessageSnapshotResultResponse;

import org.mule.api.construct.MessageProcessorPathResolver;
import org.mule.api.processor.MessageProcessor;

public class TakeMessageSnapshotCommand extends AbstractCommand
{
    /**
     * Creates a snapshot to serialize a Mule message
     */
    public IDebuggerServerEvent execute()
    {
        MuleDebuggingContext muleDebuggingContext = getMuleDebuggingMessage();
        String appName = muleDebuggingContext.getAppName();
        MessageProcessor messageProcessor = muleDebuggingContext.getMessageProcessor();
        MessageProcessorPathResolver processorPathResolver = muleDebuggingContext.getProcessorPathResolver();
        // The resolved path is stored in the snapshot so a client can tell which processor the
        // message was captured at.
        String path = processorPathResolver.getProcessorPath(messageProcessor);
        MessageSnapshot messageSnapshot = MessageSnapshotFactory.create(muleDebuggingContext.getMessage(), appName, path);
        return new MessageSnapshotResultResponse(messageSnapshot);
    }
}
