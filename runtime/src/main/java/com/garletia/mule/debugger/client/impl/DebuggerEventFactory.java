/*
 * Static helpers that turn the current debugging context into responses pushed to the client as
 * events. Arrival and departure of a message both yield a message-arrived response built from the
 * context's message info. A thrown exception adds a field definition of the throwable. The
 * connection event carries no data.
 */
package com.garletia.mule.debugger.client.impl;

import com.garletia.mule.debugger.builder.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.builder.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.response.ConnectionEstablishedResponse;
import com.garletia.mule.debugger.response.MuleMessageArrivedResponse;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

public class DebuggerEventFactory
{

    private DebuggerEventFactory()
    {
        // The private constructor already blocks normal instantiation; throwing here also blocks
        // creation through reflection.
        throw new IllegalStateException("Not meant to be instanciated");
    }

    public static MuleMessageArrivedResponse createMessageArrivedEvent(MuleDebuggingContext message)
    {
        return new MuleMessageArrivedResponse(MuleMessageInfoBuilder.create(message));
    }

    public static MuleMessageArrivedResponse createMessageLeftEvent(MuleDebuggingContext message)
    {
        return new MuleMessageArrivedResponse(MuleMessageInfoBuilder.create(message));
    }

    public static MuleMessageArrivedResponse createExceptionThrownEvent(MuleDebuggingContext message, Throwable exceptionThrown)
    {
        // The throwable is described as a field named "exceptionThrown", using the context's
        // charset and the null accessor constant instead of an expression string.
        return new MuleMessageArrivedResponse(MuleMessageInfoBuilder.create(message), ObjectFieldDefinitionFactory
                .createFromObject(exceptionThrown,
                        "exceptionThrown",
                        "exceptionThrown",
                        message.getCharset(),
                        ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR)
                        );
    }

    public static ConnectionEstablishedResponse createConnectionEstablishedEvent()
    {
        return new ConnectionEstablishedResponse();
    }
}
