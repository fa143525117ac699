package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

import java.io.Serializable;

/**
 * Serializable, so every non-transient field of an implementation, including the stored request,
 * must itself be serializable, or writing fails.
 */
public interface IDebuggerResponse extends Serializable
{
    /**
     * Receives the callback and calls the method on it that matches this response.
     * 
     * @param callback the callback to notify
     */
    public void callCallback(IDebuggerResponseCallback callback);

    /**
     * Set the request made for this response.
     * 
     * @param request the request.
     */
    public void setRequest(IDebuggerRequest request);

    /**
     * Gets the request for this response.
     */
    public IDebuggerRequest getRequest();
}
