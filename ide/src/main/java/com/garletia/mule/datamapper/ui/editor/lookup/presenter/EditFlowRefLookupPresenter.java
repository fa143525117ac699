/*
 * Edits a flow-ref lookup through a scratch table. initModel builds a new flow-ref lookup from the
 * edited table's name, keys and metadata, plus its flow reference, and makes it the dialog model.
 * On save, the scratch table's name, key ids and flow name go into a change command run on the
 * command stack against the original table.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeFlowRefLookupCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;

import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditFlowRefLookupPresenter extends NewFlowRefLookupPresenter {

	/**
	 * The table being edited. It is only the target of the change command and is never the dialog
	 * model.
	 */
	private final IFlowRefLookupTable model;

	public EditFlowRefLookupPresenter(final IDataMapperFlow graph,
			final IFlowRefLookupTable model, final CommandStack stack,
			final EventBus bus, final IMuleFlowProvider muleFlowProvider) {
		super(graph, stack, bus, muleFlowProvider);
		this.model = model;

	}

	@Override
	protected void initModel() {

		final IFlowRefLookupTable tmpUsedDefinedLookup = getGraph()
				.getLookupTableFactory()
				.createFlowRefLookup(model.getName(), model.getKeys(),
						model.getMetadata());

		// The factory takes no flow name, so it is copied onto the scratch table here.
		tmpUsedDefinedLookup.setFlowRefName(model.getFlowRefName());

		setModel(tmpUsedDefinedLookup);
	}

	@Override
	protected void doSave() {
		// Key ids, not the key fields, are what the command receives.
		getCommandStack().execute(
				new ChangeFlowRefLookupCommand(getModel().getName(), getModel()
						.getKeysIds(), getModel().getFlowRefName(), model,
						getBus()));

	}

}
