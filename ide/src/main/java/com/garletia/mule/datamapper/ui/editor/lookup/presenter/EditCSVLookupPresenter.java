package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeCSVLookupCommand;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.CSVLookupTableAdaptor;

import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Edits an existing CSV lookup table in place: the table being edited is the dialog model, so
 * field edits touch it directly and the save issues a change command against it.
 */
public class EditCSVLookupPresenter extends NewCSVLookupPresenter{
	
	private final ICSVLookupTable editingModel;
	
	public EditCSVLookupPresenter(final IDataMapperFlow graph, final ICSVLookupTable table, final CommandStack stack, final EventBus bus) {
		super(graph, stack, bus);
		this.editingModel = table;
	}
	
	/**
	 * The edited lookup table itself is used as the presenter model.
	 */
	@Override
	protected void initModel() {
		// The cast assumes the table passed in is a CSVLookupTableAdaptor; any other
		// ICSVLookupTable fails here with a ClassCastException.
		final CSVLookupTableAdaptor adaptor = (CSVLookupTableAdaptor) editingModel;
		setModel(adaptor);
	}
	
	@Override
	protected void doSave() {
		// Name, path and fields are read from the model, which is the edited table itself, so the
		// command gets its current values.
		getStack().execute(new ChangeCSVLookupCommand(getModel().getName(), getModel().getCSVFilePath(),
				getModel().getFields(), editingModel, getBus()));	
	}
	

}
