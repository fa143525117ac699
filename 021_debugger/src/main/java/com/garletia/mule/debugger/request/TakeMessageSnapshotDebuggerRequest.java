/*
 * Carries no data; its only job is to produce a new TakeMessageSnapshotCommand on the server each
 * time createCommand is called.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.TakeMessageSnapshotCommand;

public class TakeMessageSnapshotDebuggerRequest extends AbstractDebuggerRequest
{
    private static final long serialVersionUID = 2119005752177135064L;

    @Override
    public ICommand createCommand()
    {
        return new TakeMessageSnapshotCommand();
    }
}
