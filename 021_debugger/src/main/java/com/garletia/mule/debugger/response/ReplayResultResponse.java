package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * This message represents an event sent by the remote debugger that contains the info of the MuleMessage after
 * replaying an event.
 *
 */
public class ReplayResultResponse    extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 6314280805467487339L;
    /**
     * info of the processor
     */
    private MuleMessageInfo messageInfo;

    public ReplayResultResponse(MuleMessageInfo messageInfo) {
        this.messageInfo = messageInfo;
    }


    /**
     * Passes the message state after the replay to onReplayExecuted; failures use
     * ReplayExceptionResponse instead.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onReplayExecuted(messageInfo);
    }
}
