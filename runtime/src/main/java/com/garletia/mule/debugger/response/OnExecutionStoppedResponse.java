/*
 * Describes a stopped execution with a message snapshot, a frame of field definitions, a path and
 * an internal position. Unlike the other responses here, it passes itself to onExecutionStopped,
 * so the callback reads these parts through the getters.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

import java.util.List;

public class OnExecutionStoppedResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 1838368797007552909L;

    private final MuleMessageInfo muleMessageInfo;
    /**
     * Stored as passed, so later changes the caller makes to this list show through getFrame.
     */
    private final List<ObjectFieldDefinition> frame;
    private final String path;
    private final String internalPosition;

    public OnExecutionStoppedResponse(MuleMessageInfo muleMessageInfo, List<ObjectFieldDefinition> frame, String path, String internalPosition)
    {
        this.muleMessageInfo = muleMessageInfo;
        this.frame = frame;
        this.path = path;
        this.internalPosition = internalPosition;
    }

    public MuleMessageInfo getMuleMessageInfo()
    {
        return muleMessageInfo;
    }

    public List<ObjectFieldDefinition> getFrame()
    {
        return frame;
    }

    public String getPath()
    {
        return path;
    }

    public String getInternalPosition()
    {
        return internalPosition;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onExecutionStopped(this);
    }

    @Override
    public String toString()
    {
        // Leaves out muleMessageInfo and puts each remaining field on its own line; null fields
        // print as the text null.
        return "OnExecutionStoppedResponse{\n" +
               "frame=" + frame +
               "\n, path='" + path + '\'' +
               "\n, internalPosition='" + internalPosition + '\'' +
               "\n} ";
    }
}
