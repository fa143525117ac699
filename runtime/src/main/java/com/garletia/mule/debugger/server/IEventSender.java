/*
 * Declares one operation that sends a MuleMessageArrivedResponse as an event.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.response.MuleMessageArrivedResponse;

public interface IEventSender {

    void sendEvent(MuleMessageArrivedResponse response);
}
