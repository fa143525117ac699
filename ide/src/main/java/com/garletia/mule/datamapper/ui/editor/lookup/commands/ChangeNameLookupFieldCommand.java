/*
 * Renames a lookup field. The old name is read inside execute, and the setter runs only when the
 * new name differs, so renaming to the same name leaves the field untouched and undo also does
 * nothing.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.graph.ILookupField;

import org.eclipse.gef.commands.Command;

public class ChangeNameLookupFieldCommand extends Command {
	private ILookupField field;
	private String name;
	private String oldValue;

	public ChangeNameLookupFieldCommand(ILookupField field, String name) {
		super();
		this.field = field;
		this.name = name;
	}

	@Override
	public void execute() {
		this.oldValue = field.getName();
		// The field's name must not be null when execute runs, because equals is called on it.
		if(!this.oldValue.equals(this.name)){
			field.setName(this.name);
		}
	}

	@Override
	public void undo() {
		// The same comparison as in execute skips undo when the name never changed.
		if(!this.oldValue.equals(this.name)){
			field.setName(this.oldValue);
		}
	}

	@Override
	public String getLabel() {
		return "Change lookup field  name from '" + oldValue + "' to '" + name + "'";
	}
}
