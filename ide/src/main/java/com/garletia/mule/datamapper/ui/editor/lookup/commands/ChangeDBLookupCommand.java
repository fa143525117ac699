/*
 * Sets a database lookup's name, SQL query, connection and field metadata in one undoable step and
 * fires an EditLookupTableEvent after execute and after undo. Name, query and connection are read
 * from the model in the constructor. The old field list comes from the caller instead. Fields are
 * written into the model's metadata through TreeMetadataUtils.setFields, not set on the table
 * directly.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.commands;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.EditLookupTableEvent;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeDBLookupCommand extends Command {
	private String name;
	private String sqlQuery;
	private Connection connection;
	private final List<FieldMetadata> fields;
	private String old_name;
	private String old_sqlQuery;
	private Connection old_connection;
	private final List<FieldMetadata> old_fields;
	private IDataBaseLookupTable model;
	private final EventBus bus;

	/**
	 * old_fields must be the field list as it was before this edit, because undo writes exactly
	 * that list back into the metadata.
	 */
	public ChangeDBLookupCommand(String name, String sqlQuery, Connection connection, List<FieldMetadata> fields, IDataBaseLookupTable model, List<FieldMetadata> old_fields, EventBus bus) {
		super();
		this.name = name;
		this.sqlQuery = sqlQuery;
		this.connection = connection;
		this.fields = fields;
		this.model = model;
		this.old_fields = old_fields;
		this.bus = bus;
		this.old_connection = model.getConnection();
		this.old_name = model.getName();
		this.old_sqlQuery = model.getSqlQuery();
	}

	@Override
	public void execute() {
		model.setName(this.name);
		model.setSqlQuery(this.sqlQuery);
		model.setConnection(this.connection);
		// The fields go into the metadata object returned by getMetadata, so that object must be
		// the one the table keeps.
		TreeMetadataUtils.setFields(model.getMetadata(), fields);
		bus.fireEvent(new EditLookupTableEvent(this.model));
	}

	@Override
	public void undo() {
		model.setName(this.old_name);
		model.setSqlQuery(this.old_sqlQuery);
		model.setConnection(this.old_connection);
		TreeMetadataUtils.setFields(model.getMetadata(), old_fields);

		// The event also fires on undo, so views that show the table pick up the restored values.
		bus.fireEvent(new EditLookupTableEvent(this.model));
	}
}
