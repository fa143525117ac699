/*
 * Sets or clears a lookup field's key flag. The previous flag is read inside execute, so undo
 * restores the value from just before the latest execute or redo.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.graph.ILookupField;

import org.eclipse.gef.commands.Command;

public class ChangeKeyLookupFieldCommand extends Command {
	private ILookupField field;
	private Boolean isKey;
	private Boolean oldValue;

	public ChangeKeyLookupFieldCommand(ILookupField field, Boolean isKey) {
		super();
		this.field = field;
		this.isKey = isKey;
	}

	@Override
	public void execute() {
		oldValue=field.isKey();
		field.setKey(isKey);
	}

	@Override
	public void undo() {
		field.setKey(oldValue);
	}

	@Override
	public String getLabel() {
		// For field "id" with true this gives "Change field 'id' to  be a key".
		return "Change field '"+field.getName() + "' to " + (isKey ? " be a key" : " not be a key ");
	}
}
