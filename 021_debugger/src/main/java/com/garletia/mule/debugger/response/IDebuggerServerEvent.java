package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.request.IDebuggerRequest;

import java.io.Serializable;

/**
 * Represents any event that the server send
 */
public interface IDebuggerServerEvent extends Serializable
{
    /**
     * Informs that the response has been received to the client
     * @param callback the client callback to notify
     */
    void callCallback(IDebuggerResponseCallback callback);

    /**
     * The request used to send to origin this response
     * @param request
     */
    void setRequest(IDebuggerRequest request);

    /**
     * The request used to send to origin this response
     * @return the originating request
     */
    IDebuggerRequest getRequest();
}
