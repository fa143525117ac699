package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * This message represents an event sent by the remote debugger, is received when a MuleMessage left
 * the MuleContext
 *
 */
public class MuleMessageLeftEvent extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 6552779604432921951L;
    /**
     * info of the processor
     */
    private MuleMessageInfo messageInfo;


    public MuleMessageLeftEvent(MuleMessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }



    /**
     * Always forwards to onMuleMessageLeft with messageInfo as stored; unlike the arrived event it
     * never reports an exception.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onMuleMessageLeft(messageInfo);
    }
}
