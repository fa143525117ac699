/*
 * Base for debugger server events that keeps the request an event answers; each subclass supplies
 * callCallback to pick the callback method.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.request.IDebuggerRequest;

public abstract class AbstractDebuggerEvent implements IDebuggerServerEvent {
    private IDebuggerRequest request;

    @Override
    public void setRequest(IDebuggerRequest request) {
        this.request = request;
    }

    @Override
    public IDebuggerRequest getRequest(){
        return this.request;
    }
}
