/*
 * Wraps an exception that was caught during debugging so it can travel like any other request.
 * createCommand hands the exception to ErrorCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ErrorCommand;
import com.garletia.mule.debugger.commands.ICommand;

/**
 * Request which models any error happened
 *
 */
public class ErrorRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = 6425413467015207657L;

    /**
     * Stored as given, and may be null.
     */
    private Exception exception;

    /**
     * 
     * @param exception
     *            the {@link Exception} thrown
     */
    public ErrorRequest(Exception exception)
    {
        this.exception = exception;
    }

    @Override
    public ICommand createCommand()
    {
        return new ErrorCommand(exception);
    }

}
