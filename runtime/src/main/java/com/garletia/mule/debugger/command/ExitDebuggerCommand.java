/*
 * Handles the client's exit: it disconnects the client, which stops the request loop, and still
 * returns an exit response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.ExitDebuggerRequest;
import com.garletia.mule.debugger.response.ExitDebuggerResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public class ExitDebuggerCommand extends AbstractCommand<ExitDebuggerRequest>
{

    @Override
    public IDebuggerResponse execute()
    {
        // stop only clears the loop flag, so the loop running this command still sends the
        // returned response before it ends.
        getClientConnectionHandler().disconnectClient();
        return new ExitDebuggerResponse();
    }
}
