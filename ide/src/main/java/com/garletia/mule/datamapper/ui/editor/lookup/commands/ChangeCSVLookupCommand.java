/*
 * Replaces a CSV lookup table's name, file path and field list in one undoable step and fires an
 * EditLookupTableEvent after execute and after undo. The old values are read in the constructor,
 * so the command must be built before anything else changes the table. Fields are rewritten
 * through setFields, which clears the table and then adds the given fields in list order.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.impl.CSVLookupTableAdaptor;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeCSVLookupCommand extends Command {
	private String name;
	private String csvPath;
	private List<ILookupField> fields;
	private String old_name;
	private String old_csvPath;
	private List<ILookupField> old_fields;
	private ICSVLookupTable model;
	private EventBus bus;

	public ChangeCSVLookupCommand(String name, String csvPath, List<ILookupField> fields, ICSVLookupTable model, EventBus bus) {
		super();
		this.name = name;
		this.csvPath = csvPath;
		this.fields = fields;
		this.model = model;
		this.bus = bus;
		this.old_name = model.getName();
		this.old_csvPath = model.getCSVFilePath();
		// Undo adds back the entries of whatever list getFields returned when the command was
		// built.
		this.old_fields = model.getFields();
	}

	protected void setFields(List<ILookupField> fields) {
		// The cast needs the model to be a CSVLookupTableAdaptor, because cleanAllFields is only
		// reached through that class; any other ICSVLookupTable makes it throw ClassCastException.
		CSVLookupTableAdaptor adaptor = (CSVLookupTableAdaptor) this.model;
		adaptor.cleanAllFields();
		for (ILookupField field : fields) {
			adaptor.addField(field);
		}
	}

	@Override
	public void execute() {
		this.model.setName(this.name);
		this.model.setCSVFilePath(this.csvPath);
		setFields(this.fields);
		// The event fires after all three changes, so listeners never see a partly updated table.
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}

	@Override
	public void undo() {
		this.model.setName(this.old_name);
		this.model.setCSVFilePath(this.old_csvPath);
		setFields(this.old_fields);
		this.bus.fireEvent(new EditLookupTableEvent(this.model));
	}
}
