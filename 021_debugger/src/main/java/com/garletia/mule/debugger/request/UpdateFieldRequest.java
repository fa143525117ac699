/*
 * Asks for the field at a FieldPath to be set to a new value given as a string. createCommand
 * forwards both to UpdateFieldCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.UpdateFieldCommand;
import com.garletia.mule.debugger.response.FieldPath;

public class UpdateFieldRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = 5623215296253190209L;

    private String value;

    private FieldPath path;

    /**
     * Takes path first and value second, the same order that UpdateFieldCommand receives them.
     */
    public UpdateFieldRequest(FieldPath path, String value)
    {
        this.value = value;
        this.path = path;
    }

    @Override
    public ICommand createCommand()
    {
        return new UpdateFieldCommand(path, value);
    }

}
