package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * Reports that a message reached a processor. If an exception is attached, the callback's
 * onExceptionThrown runs; otherwise onMuleMessageArrived runs.
 */
public class MuleMessageArrivedEvent extends AbstractDebuggerEvent {

    private static final long serialVersionUID = -5685078870528324128L;
    private MuleMessageInfo messageInfo;
    /**
     * Null when built with the one-argument constructor; that null is what selects
     * onMuleMessageArrived.
     */
    private ObjectFieldDefinition exceptionCaused;

    public MuleMessageArrivedEvent(MuleMessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }

    public MuleMessageArrivedEvent(MuleMessageInfo messageInfo, ObjectFieldDefinition exceptionCaused) {
        this.messageInfo = messageInfo;
        this.exceptionCaused = exceptionCaused;
    }

    public ObjectFieldDefinition getExceptionCaused() {
        return exceptionCaused;
    }

    public MuleMessageInfo getMessageInfo() {
        return messageInfo;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        // Only one callback runs per event; with an exception, onMuleMessageArrived is not called.
        if (this.exceptionCaused != null) {
            callback.onExceptionThrown(this.messageInfo, exceptionCaused);
        } else {
            callback.onMuleMessageArrived(this.messageInfo);
        }
    }

}
