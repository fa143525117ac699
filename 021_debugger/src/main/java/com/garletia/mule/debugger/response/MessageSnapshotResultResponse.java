/*
 * Server event that carries a captured message snapshot back to the client; callCallback passes
 * that snapshot to the callback's onMessageSnapshotTaken.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.commons.MessageSnapshot;

public class MessageSnapshotResultResponse extends AbstractDebuggerEvent
{
    private static final long serialVersionUID = 1655087323966079215L;

    private MessageSnapshot snapshot;

    public MessageSnapshotResultResponse(MessageSnapshot snapshot)
    {
        this.snapshot = snapshot;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        // The callback must not be null, or this throws a NullPointerException.
        callback.onMessageSnapshotTaken(this.snapshot);
    }
}
