/*
 * Undoable command that removes an input argument through a handler; on undo it adds the same
 * instance back.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.graph.IInputArgumentHandler;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.eclipse.gef.commands.Command;

public class RemoveInputArgumentCommand extends Command {

	private IInputArgumentHandler accessor;
	private InputArgument argument;

	public RemoveInputArgumentCommand(IInputArgumentHandler accessor, InputArgument argument) {
		this.accessor = accessor;
		this.argument = argument;
	}

	@Override
	public void execute() {
		accessor.removeArgument(argument);
	}

	@Override
	public String getLabel() {
		
		return "Remove input argument " + argument.getName();
	}

	@Override
	public void undo() {
		// Re-adds the very object that was removed, so undo restores the original instance rather
		// than a rebuilt one.
		accessor.addArgument(argument);
	}

}
