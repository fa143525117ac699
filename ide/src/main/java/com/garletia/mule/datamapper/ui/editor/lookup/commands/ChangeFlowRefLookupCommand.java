/*
 * Sets a flow-reference lookup's name, key ids and referenced flow name in one undoable step and
 * fires an EditLookupTableEvent after execute and after undo. The previous name, keys and flow
 * name are read in the constructor, so the command must be built before the table changes. Undo
 * writes those three values back.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeFlowRefLookupCommand extends Command {
	private String name;
	private List<String> keys;
	private String old_name;
	private List<String> old_keys;
	private IFlowRefLookupTable model;
	private EventBus bus;
	private final String flowRefName;
	private final String old_flowRefName;

	public ChangeFlowRefLookupCommand(String name, List<String> keys, String flowRefName, IFlowRefLookupTable model, EventBus bus) {
		super();
		this.name = name;
		this.keys = keys;
		this.flowRefName = flowRefName;
		this.model = model;
		this.bus = bus;
		this.old_name = model.getName();
		this.old_keys = model.getKeysIds();
		// Capturing the flow name here means undo returns to the table's state at construction
		// time, even after several redo cycles.
		this.old_flowRefName = model.getFlowRefName();
	}

	@Override
	public void execute() {
		this.model.setName(this.name);
		this.model.setKeysIds(this.keys);
		this.model.setFlowRefName(this.flowRefName);
		// The event fires only after all three setters, so listeners see the complete new state.
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}

	@Override
	public void undo() {
		this.model.setName(this.old_name);
		this.model.setKeysIds(this.old_keys);
		this.model.setFlowRefName(old_flowRefName);
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}
}
