/*
 * Adds one field to a simple lookup table, and undo removes that same field instance. Unlike the
 * table commands, it fires no bus event.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;

import org.eclipse.gef.commands.Command;

public class AddLookupFieldCommand extends Command {
	private ISimpleLookupTable table;
	private ILookupField field;

	public AddLookupFieldCommand(ISimpleLookupTable table, ILookupField field) {
		super();
		this.table = table;
		this.field = field;
	}

	@Override
	public void execute() {
		table.addField(field);
	}

	@Override
	public void undo() {
		table.removeField(field);
	}

	@Override
	public String getLabel() {
		// For a field named "code" this gives "Add : 'code' lookup field".
		return "Add : '" + field.getName() + "' lookup field";
	}
}
