/*
 * Removes several fields from a simple lookup table in one undoable step, and undo adds them back
 * in array order. An empty array changes nothing. No bus event fires.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;

import org.eclipse.gef.commands.Command;

public class RemoveLookupFieldCommand extends Command {
	private ISimpleLookupTable table;
	private ILookupField[] fields;

	public RemoveLookupFieldCommand(ISimpleLookupTable table, ILookupField[] field) {
		super();
		this.table = table;
		this.fields = field;
	}

	@Override
	public void execute() {
		for (ILookupField field : fields) {
			table.removeField(field);
		}
	}

	@Override
	public void undo() {
		// Undo adds the fields back one by one in array order; where they land in the table
		// depends on addField.
		for (ILookupField field : fields) {
			table.addField(field);
		}
	}

	@Override
	public String getLabel() {
		return "Remove : '" + fields + "' lookup field";
	}
}
