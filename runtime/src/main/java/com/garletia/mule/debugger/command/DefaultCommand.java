/*
 * Fallback for operations with no registered command: it does nothing and answers with an error
 * that names the operation.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.AbstractDebuggerRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public class DefaultCommand extends AbstractCommand<AbstractDebuggerRequest>
{

    @Override
    public IDebuggerResponse execute()
    {
        // Built by concatenation, so a null operation shows as "null".
        return new ErrorResponse("Unrecognized debug operation: " +
                getRequest().getOperation());
    }

}
