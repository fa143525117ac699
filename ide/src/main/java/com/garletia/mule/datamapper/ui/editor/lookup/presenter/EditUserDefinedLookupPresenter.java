/*
 * Edits a user-defined lookup through a scratch table built by initModel from the edited table's
 * name, keys, metadata and value. The dialog works on that copy. On save, its name, key ids and
 * value go into a change command run on the command stack against the original table.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeUserDefinedLookupCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.impl.UserDefinedLookupTableAdaptor;

import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditUserDefinedLookupPresenter extends NewUserDefinedLookupPresenter {

	private final IUserDefinedLookupTable editingModel;

	public EditUserDefinedLookupPresenter(final IDataMapperFlow graph, final IUserDefinedLookupTable table,
			final CommandStack stack, final EventBus bus) {
		super(graph, stack, bus);
		this.editingModel = table;
	}

	@Override
	protected void initModel() {
		// The table passed in must be a UserDefinedLookupTableAdaptor, otherwise this cast throws
		// ClassCastException. The cast is needed only to reach getMetadata.
		final UserDefinedLookupTableAdaptor adaptor = (UserDefinedLookupTableAdaptor) editingModel;

		final IUserDefinedLookupTable tmpUsedDefinedLookup = getGraph()
				.getLookupTableFactory().createUsedDefinedLookup(
						editingModel.getName(),
						editingModel.getKeys(),
						adaptor.getMetadata());
		
		// The value is not a factory argument, so it is set on the scratch table separately.
		tmpUsedDefinedLookup.setValue(editingModel.getValue());

		setModel(tmpUsedDefinedLookup);
	}

	@Override
	protected void doSave() {
		getCommandStack().execute(
				new ChangeUserDefinedLookupCommand(getModel().getName(),
						getModel().getKeysIds(), getModel().getValue(),
						editingModel, getBus()));
	}

}
