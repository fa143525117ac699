package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeCSVLookupCommand;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.impl.CSVLookupTableAdaptor;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Edits an existing CSV lookup table in place: the table being edited is the dialog model, so
 * field edits touch it directly. Its name, file path and fields as they were when the dialog opened
 * are put back on cancel, and before the save issues a change command against it.
 */
public class EditCSVLookupPresenter extends NewCSVLookupPresenter{
	
	private final ICSVLookupTable editingModel;
	
	private ChangeCSVLookupCommand restore;
	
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
		restore = new ChangeCSVLookupCommand(adaptor.getName(), adaptor.getCSVFilePath(), adaptor.getFields(), adaptor, getBus());
		setModel(adaptor);
	}
	
	@Override
	protected void doSave() {
		// Name, path and fields are read from the model, which is the edited table itself; the
		// table is put back as it was before the command is built, so the command keeps the old
		// values for undo.
		final String name = getModel().getName();
		final String csvFilePath = getModel().getCSVFilePath();
		final List<ILookupField> fields = getModel().getFields();
		restore.execute();
		getStack().execute(new ChangeCSVLookupCommand(name, csvFilePath, fields, editingModel, getBus()));
	}
	
	/**
	 * Puts the table back as it was when the dialog opened, once the dialog no longer listens to it.
	 */
	@Override
	public boolean onCancel() {
		final boolean cancelled = super.onCancel();
		restore.execute();
		return cancelled;
	}
	

}
