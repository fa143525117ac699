/*
 * Turns an error request into an error response carrying the message of the error that the request
 * holds.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.ErrorRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public class ErrorCommand extends AbstractCommand<ErrorRequest>
{

    @Override
    public IDebuggerResponse execute()
    {
        return new ErrorResponse(getRequest().getError().getMessage());
    }
}
