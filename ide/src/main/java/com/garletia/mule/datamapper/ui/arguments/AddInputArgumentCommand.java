/*
 * Undoable GEF command that adds one input argument through an IInputArgumentHandler on execute
 * and removes that same instance on undo, labelled with the argument's name.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentHandler;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.eclipse.gef.commands.Command;

public class AddInputArgumentCommand extends Command {

	private InputArgument argument;
	private IInputArgumentHandler accessor;

	public AddInputArgumentCommand(IInputArgumentHandler accessor,
			InputArgument argument) {
		this.accessor = accessor;
		this.argument = argument;
	}

	@Override
	public void execute() {
		accessor.addArgument(argument);

	}

	@Override
	public String getLabel() {
		// For example, an argument named payload gives the label "Add input argument payload".
		return new StringBuilder("Add input argument ").append(argument.getName()).toString() ;
	}

	@Override
	public void undo() {
		accessor.removeArgument(argument);
	}

}
