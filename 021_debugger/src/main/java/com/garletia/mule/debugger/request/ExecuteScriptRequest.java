/*
 * Request that carries a script's text. createCommand puts it into an ExecuteScriptCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ExecuteScriptCommand;
import com.garletia.mule.debugger.commands.ICommand;

public class ExecuteScriptRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -5015109903174022709L;

    /**
     * Kept as given, with no null check, and passed along unchanged.
     */
    private String script;


    public ExecuteScriptRequest(String script)
    {
        this.script = script;
    }

    @Override
    public ICommand createCommand()
    {
        return new ExecuteScriptCommand(script);
    }

}
