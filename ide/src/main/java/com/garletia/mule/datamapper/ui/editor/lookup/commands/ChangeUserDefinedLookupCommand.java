/*
 * Sets a user-defined lookup's name, key ids and value in one undoable step and fires an
 * EditLookupTableEvent after execute and after undo, so views showing the table refresh both ways.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeUserDefinedLookupCommand extends Command {
	private String name;
	private List<String> keys;
	private String old_name;
	private List<String> old_keys;
	private IUserDefinedLookupTable model;
	/**
	 * This is the value the table returns for a lookup. It is final because execute always applies
	 * the same one.
	 */
	private final String value;
	private String oldValue;
	private EventBus bus;

	public ChangeUserDefinedLookupCommand(String name, List<String> keys, String value, IUserDefinedLookupTable model, EventBus bus) {
		super();
		this.name = name;
		this.keys = keys;
		this.value = value;
		this.model = model;
		this.bus = bus;
		// The old name, keys and value are read when the command is built, before execute changes
		// the model.
		this.old_name = model.getName();
		this.old_keys = model.getKeysIds();
		this.oldValue = model.getValue();
	}

	@Override
	public void execute() {
		// All three setters run before the event, so listeners see the name, keys and value
		// already updated together.
		this.model.setName(this.name);
		this.model.setKeysIds(this.keys);
		this.model.setValue(this.value);
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}

	@Override
	public void undo() {
		this.model.setName(this.old_name);
		this.model.setKeysIds(this.old_keys);
		// The old value is restored along with the name and keys, so undo brings back the complete
		// earlier state.
		this.model.setValue(this.oldValue);
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}
}
