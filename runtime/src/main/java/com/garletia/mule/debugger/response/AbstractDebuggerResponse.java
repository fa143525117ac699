/*
 * Base for the debugger responses, holding the request each one answers; subclasses add only their
 * callback dispatch.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.request.IDebuggerRequest;

public abstract class AbstractDebuggerResponse implements IDebuggerResponse
{
    /**
     * Stays null until setRequest is called; nothing here sets it.
     */
    private IDebuggerRequest request;

    @Override
    public void setRequest(IDebuggerRequest request)
    {
        this.request = request;
    }

    @Override
    public IDebuggerRequest getRequest()
    {
        return this.request;
    }
}
