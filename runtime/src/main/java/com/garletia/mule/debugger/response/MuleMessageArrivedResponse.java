/*
 * Carries a message snapshot and an optional exception description, and picks the callback method
 * from them. With an exception present, onExceptionThrown receives both values; otherwise
 * onMuleMessageArrived gets the message alone.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class MuleMessageArrivedResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -5685078870528324128L;

    private final MuleMessageInfo messageInfo;

    /**
     * Not final because the one-argument constructor leaves it null, and null selects the plain
     * message-arrived path.
     */
    private ObjectFieldDefinition exceptionCaused;

    public MuleMessageArrivedResponse(MuleMessageInfo messageInfo)
    {
        this.messageInfo = messageInfo;
    }

    public MuleMessageArrivedResponse(MuleMessageInfo messageInfo, ObjectFieldDefinition exceptionCaused)
    {
        this.messageInfo = messageInfo;
        this.exceptionCaused = exceptionCaused;
    }

    public ObjectFieldDefinition getExceptionCaused()
    {
        return exceptionCaused;
    }

    public MuleMessageInfo getMessageInfo()
    {
        return messageInfo;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        // Example: new MuleMessageArrivedResponse(info) dispatches to onMuleMessageArrived(info),
        // and so does the two-argument constructor given a null exception.
        if (exceptionCaused != null)
        {
            callback.onExceptionThrown(this.messageInfo, this.exceptionCaused);
        }
        else
        {
            callback.onMuleMessageArrived(this.messageInfo);
        }
    }
}
