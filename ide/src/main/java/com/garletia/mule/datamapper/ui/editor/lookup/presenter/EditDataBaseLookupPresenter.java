/*
 * Opens the database lookup dialog on an existing table: the constructor copies the table's name,
 * connection, metadata and SQL query into the inherited presenter state and keeps a snapshot of
 * the metadata's field list. Saving runs a change command on the stack with the current values, a
 * copy of the current fields, the table and that snapshot. Cancelling writes the snapshot back
 * into the metadata before the inherited cancel runs.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeDBLookupCommand;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditDataBaseLookupPresenter extends NewDataBaseLookupPresenter {

	private final IDataBaseLookupTable model;
	/**
	 * Fields as they were when the dialog opened. The change command receives them on save, and
	 * cancel writes them back into the metadata.
	 */
	private final List<FieldMetadata> old_fields;

	public EditDataBaseLookupPresenter(final IDataMapperFlow graph,
			final IDataBaseLookupTable model, final CommandStack stack,
			final EventBus bus) {
		super(graph, stack, bus);
		this.model = model;
		setName(model.getName());
		setConnection(model.getConnection());
		setMetadata(model.getMetadata());
		setSqlQuery(model.getSqlQuery());

		// Read only after setMetadata, because getFields reads the metadata set just above.
		final List<FieldMetadata> fieldsToSet = TreeMetadataUtils
				.getFields(getMetadata());

		// Cloning the fields.
		old_fields = Arrays.asList(fieldsToSet
				.toArray(new FieldMetadata[fieldsToSet.size()]));
	}

	@Override
	protected void doSave() {
		// The list is copied the same way as in the constructor, so the command holds its own
		// fixed-size list rather than the one inside the metadata tree.
		final List<FieldMetadata> fields = TreeMetadataUtils
				.getFields(getMetadata());
		getStack().execute(
				new ChangeDBLookupCommand(getName(), getSqlQuery(),
						getConnection(),
						Arrays.asList(fields.toArray(new FieldMetadata[fields
								.size()])), model, old_fields, getBus()));

	}

	@Override
	public boolean onCancel() {
		// Recover the fields at the tree.
		TreeMetadataUtils.setFields(getMetadata(), old_fields);
		// The fields are restored before the inherited cancel runs, so the metadata is back to its
		// opening state when the dialog closes.
		return super.onCancel();
	}

}
