/*
 * Mirrors AddLookupCommand. Execute removes the table from the flow and fires a
 * RemoveLookupTableEvent, and undo adds the same instance back and fires an AddLookupTableEvent.
 * RemoveLookupTableAction runs it through the command stack after the user confirms.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.editor.event.AddLookupTableEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveLookupCommand extends Command {
	private IDataMapperFlow flow;
	private ILookupTable lookup;
	private final EventBus bus;

	public RemoveLookupCommand(IDataMapperFlow flow, ILookupTable lookup, EventBus bus) {
		super();
		this.flow = flow;
		this.lookup = lookup;
		this.bus = bus;
	}

	@Override
	public void execute() {
		// The flow changes before the event fires, so listeners reading the flow no longer find
		// the table.
		flow.removeLookup(lookup);
		bus.fireEvent(new RemoveLookupTableEvent(lookup));
	}

	@Override
	public void undo() {
		flow.addLookup(lookup);
		bus.fireEvent(new AddLookupTableEvent(lookup));
	}

	@Override
	public String getLabel() {
		// For a table named "rates" this gives "Remove : 'rates' lookup".
		return "Remove : '" + lookup.getName() + "' lookup";
	}
}
