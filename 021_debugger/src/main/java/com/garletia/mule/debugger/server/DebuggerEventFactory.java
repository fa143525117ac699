package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.response.ConnectionEstablishedEvent;
import com.garletia.mule.debugger.response.MuleMessageArrivedEvent;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;

/**
 * Builds the event objects the server sends to the debugger client, wrapping message info taken
 * from a MuleDebuggingContext.
 */
public class DebuggerEventFactory {

    public MuleMessageArrivedEvent createMessageArrivedEvent(MuleDebuggingContext event) {
        return new MuleMessageArrivedEvent(MuleMessageInfoBuilder.create(event));
    }

    /**
     * Builds exactly the same MuleMessageArrivedEvent as createMessageArrivedEvent, so arrival and
     * departure produce identical event types.
     */
    public MuleMessageArrivedEvent createMessageLeftEvent(MuleDebuggingContext event) {
        return new MuleMessageArrivedEvent(MuleMessageInfoBuilder.create(event));
    }

    /**
     * Adds the throwable as an object field named exceptionThrown, described using the context's
     * charset.
     */
    public MuleMessageArrivedEvent createExceptionThrownEvent(MuleDebuggingContext event, Throwable exceptionThrown) {
        return new MuleMessageArrivedEvent(MuleMessageInfoBuilder.create(event),
                ObjectFieldDefinitionFactory.createFromObject(exceptionThrown, "exceptionThrown",
                        "exceptionThrown", event.getCharset(), ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR));
    }
    
    /**
     * Takes no input; connectClient sends it before starting the communication service.
     */
    public ConnectionEstablishedEvent createConnectionEstablishedEvent(){
        return new ConnectionEstablishedEvent();
    }
}
