/*
 * Undoable command that removes an output argument through the accessor and fires a removal event;
 * undo adds the argument back and fires the matching add event.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.editor.event.AddOutputArgumentEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveOutputArgumentEvent;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveOutputArgumentCommand extends Command {

	private IOutputArgumentsAccessor accessor;
	private OutputArgument argument;
	private EventBus bus;

	public RemoveOutputArgumentCommand(IOutputArgumentsAccessor accessor, OutputArgument argument, EventBus bus) {
		this.accessor = accessor;
		this.argument = argument;
		this.bus = bus;
	}

	@Override
	public void execute() {
		accessor.removeArgument(argument);
		// Fired after the removal, so listeners see the accessor already updated.
		bus.fireEvent(new RemoveOutputArgumentEvent(argument));
	}

	@Override
	public String getLabel() {
		
		return "Remove output argument " + argument.getName();
	}

	@Override
	public void undo() {
		accessor.addArgument(argument);
		// Same order on undo: the model changes first, then the add event goes out.
		bus.fireEvent(new AddOutputArgumentEvent(argument));
	}

}
