/*
 * Adds a lookup table to the flow and announces it on the event bus. Undo removes the same table
 * and fires the matching remove event, so listeners stay in step in both directions.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.editor.event.AddLookupTableEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddLookupCommand extends Command {
	private IDataMapperFlow flow;
	private ILookupTable lookup;
	private EventBus bus;

	public AddLookupCommand(IDataMapperFlow flow, ILookupTable lookup, EventBus bus) {
		super();
		this.flow = flow;
		this.lookup = lookup;
		this.bus = bus;
	}

	@Override
	public void execute() {
		// The flow changes before the event fires, so listeners that read the flow already see the
		// new table.
		flow.addLookup(lookup);
		bus.fireEvent(new AddLookupTableEvent(lookup));
	}

	@Override
	public void undo() {
		flow.removeLookup(lookup);
		bus.fireEvent(new RemoveLookupTableEvent(lookup));
	}

	@Override
	public String getLabel() {
		// For a table named "rates" this gives "Add : 'rates' lookup".
		return "Add : '" + lookup.getName() + "' lookup";
	}
}
