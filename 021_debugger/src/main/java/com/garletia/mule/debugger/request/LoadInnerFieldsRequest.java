/*
 * Asks for the inner fields of one object to be loaded. The object is identified by its FieldPath,
 * and createCommand passes that path to LoadInnerFieldsCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.LoadInnerFieldsCommand;
import com.garletia.mule.debugger.response.FieldPath;

public class LoadInnerFieldsRequest
    extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = 3585104650173852697L;

    /**
     * Path of the object whose child fields are wanted. It is not validated here.
     */
    private FieldPath parentPath;

    public LoadInnerFieldsRequest(FieldPath parentPath)
    {
        this.parentPath = parentPath;
    }

    @Override
    public ICommand createCommand()
    {
        return new LoadInnerFieldsCommand(parentPath);
    }

}
