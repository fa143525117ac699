/*
 * Undoable GEF command that adds an output argument through an IOutputArgumentsAccessor and
 * announces it on the event bus, reversing both on undo. Each change to the accessor is followed
 * by its matching event, so listeners see the argument list already updated.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.editor.event.AddOutputArgumentEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveOutputArgumentEvent;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddOutputArgumentCommand extends Command {

	private OutputArgument argument;
	private IOutputArgumentsAccessor accessor;
	private EventBus bus;

	public AddOutputArgumentCommand(IOutputArgumentsAccessor accessor,
			OutputArgument argument, EventBus bus) {
		this.accessor = accessor;
		this.argument = argument;
		this.bus = bus;
	}

	@Override
	public void execute() {

		accessor.addArgument(argument);
		bus.fireEvent(new AddOutputArgumentEvent(argument));
	}

	@Override
	public String getLabel() {
		return new StringBuilder("Add output argument ").append(
				argument.getName()).toString();
	}

	@Override
	public void undo() {
		accessor.removeArgument(argument);
		// Undo mirrors execute in the same order: the accessor is changed first, then the remove
		// event is fired.
		bus.fireEvent(new RemoveOutputArgumentEvent(argument));
	}

}
