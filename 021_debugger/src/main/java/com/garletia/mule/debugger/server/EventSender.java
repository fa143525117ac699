/*
 * Sends a message-arrived event; MuleExecutionManager forwards it to the client's communication
 * service.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.response.MuleMessageArrivedEvent;

public interface EventSender {

    void sendEvent(MuleMessageArrivedEvent messageArrivedEvent);
}
