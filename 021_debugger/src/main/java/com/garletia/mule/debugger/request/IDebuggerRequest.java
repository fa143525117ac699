package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;

import java.io.Serializable;

/**
 * Represents a Request to the server debugger
 */
public interface IDebuggerRequest extends Serializable
{
    /**
     * Creates the command that carries out the logic of this request on the server
     * @return the command to execute
     */
    ICommand createCommand();

}
