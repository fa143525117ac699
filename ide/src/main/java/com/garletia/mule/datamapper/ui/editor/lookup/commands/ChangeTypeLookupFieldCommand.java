/*
 * Changes a lookup field's metadata type. The previous type is read inside execute, so undo
 * restores whatever type the field had just before the latest execute or redo.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.eclipse.gef.commands.Command;

public class ChangeTypeLookupFieldCommand extends Command {
	private ILookupField field;
	private IMetadataType type;
	private IMetadataType oldValue;

	public ChangeTypeLookupFieldCommand(ILookupField field, IMetadataType type) {
		super();
		this.field = field;
		this.type = type;
	}

	@Override
	public void execute() {
		oldValue = field.getType();
		field.setType(type);
	}

	@Override
	public void undo() {
		field.setType(oldValue);
	}

	@Override
	public String getLabel() {
		// Both types appear through their toString, so the label text depends on how IMetadataType
		// prints.
		return "Change lookup field  type from '" + oldValue + "' to '" + type + "'";
	}
}
