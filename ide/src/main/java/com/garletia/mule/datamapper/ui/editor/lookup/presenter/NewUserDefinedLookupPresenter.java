/*
 * Runs the dialog that builds a new user-defined lookup table. The constructor keeps the flow, the
 * outer command stack and the event bus, and creates a private stack for undo and redo inside the
 * dialog. handle() creates an empty model, wires the editor's table, name field and buttons to it,
 * and registers a listener that refreshes the table when fields change. Field edits go through the
 * private stack. On a valid save, doSave() builds a separate table from the edited model and adds
 * it to the flow through the outer stack. handle() must run before onSave(), which reads the
 * editor and the model.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.tordarel.gui.dialog.FromStringSimulation;
import com.tordarel.gui.dialog.GridViewDataDialog;
import com.tordarel.gui.jface.ShellUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.MetadataException;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupFieldCellModifier;
import com.garletia.mule.datamapper.ui.editor.lookup.SimpleLookupContentProvider;
import com.garletia.mule.datamapper.ui.editor.lookup.SimpleLookupLabelProvider;
import com.garletia.mule.datamapper.ui.editor.lookup.UserDefinedLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupFieldCommand;
import com.garletia.mule.datamapper.ui.graph.DefaultUserDefinedLookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.impl.UserDefinedLookupTableAdaptor;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class NewUserDefinedLookupPresenter implements IDialogEditorPresenter<UserDefinedLookupEditor> {

	private IUserDefinedLookupTable model;
	private IDataMapperFlow graph;
	private UserDefinedLookupEditor editor;
	private IUserDefinedLookupTableChangeListener changeListener;
	/**
	 * Private to this dialog: field add, remove and cell edits run here, and the editor's undo and
	 * redo actions are bound to it.
	 */
	private CommandStack stack;
	/**
	 * Outer stack supplied by the caller; it receives only the final AddLookupCommand in doSave().
	 */
	private CommandStack commandStack;
	private final EventBus bus;


	public NewUserDefinedLookupPresenter(IDataMapperFlow graph, CommandStack commandStack, EventBus bus) {
		this.bus = bus;
		setGraph(graph);
		setCommandStack(commandStack);
		// Created once per presenter, so undo history covers only edits made in this dialog.
		stack = new CommandStack();
		changeListener = new LookupTableChangeListener();
	}

	@Override
	public void handle(UserDefinedLookupEditor dbEditor) {
		this.editor = dbEditor;

		// Must come before the listener and providers below, which all take the model returned by
		// getModel().
		initModel();

		getModel().addChangeListener(changeListener);

		// Cell edits go through the private stack, so they can be undone like add and remove.
		editor.getTableViewer().setCellModifier(new LookupFieldCellModifier(getModel(), stack, getBus()));
		editor.getTableViewer().setLabelProvider(new SimpleLookupLabelProvider());
		editor.getTableViewer().setContentProvider(new SimpleLookupContentProvider());

		editor.getNameField().addVerifyListener(new CIdentifierVerifyListener());
		editor.getNameField().addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getModel().setName(editor.getNameField().getText());

			}
		});

		editor.setAddNewField(new IActionHandler() {
			@Override
			public void onActionPerform() {
				// Each new field starts with the name "field"; it only reaches the table through
				// the command on the next line.
				ILookupField newField = getModel().createField("field");

				stack.execute(new AddLookupFieldCommand(getModel(), newField));
			}
		});

		editor.setDeleteSelectedField(new IActionHandler() {
			@Override
			public void onActionPerform() {
				IStructuredSelection sm = (IStructuredSelection) editor.getTableViewer().getSelection();
				Object[] selectedElements = sm.toArray();
				ILookupField[] selectedFields = new ILookupField[selectedElements.length];
				// The typed array already has the selection's length, so toArray fills it in
				// place; an element that is not an ILookupField would raise ArrayStoreException.
				selectedFields = Arrays.asList(selectedElements).toArray(selectedFields);

				stack.execute(new RemoveLookupFieldCommand(getModel(), selectedFields));
			}
		});


		editor.setOpenDataSource(new IActionHandler() {

			@Override
			public void onActionPerform() {
				openDataSource();
			}

		});

		// These steps come after all wiring, so the table, name text, undo and redo actions and
		// the data source button reflect the fresh model.
		editor.getTableViewer().setInput(getModel());
		editor.getNameField().setText(getModel().getName());
		editor.getUndoAction().setStack(stack);
		editor.getRedoAction().setStack(stack);
		// The data source button is enabled only once the metadata root has at least one child
		// field.
		editor.getDataSourceAction().setEnabled(!isMetadataEmpty());
	}

	/**
	 * Creates a empty model
	 */
	protected void initModel() {
		// The empty model is named "Lookup Table" and has no fields and fresh metadata; handle()
		// copies that name into the name field.
		setModel(getGraph().getLookupTableFactory().createUsedDefinedLookup("Lookup Table",
				Collections.<ILookupField> emptyList(), new MetadataFactory().createUserDefinedLookupTableMetadata()));
	}

	public void deleteSelected() {
	}


	/**
	 * By default lookup model metadata contains a root item, this method
	 * validates the root doesn't contain any child.
	 */
	private boolean isMetadataEmpty() {
		UserDefinedLookupTableAdaptor model = (UserDefinedLookupTableAdaptor) getModel();
		List<FieldMetadata> fields = model.getMetadata().getFields();
		// Only a single root entry is inspected; a null list or any count other than one also
		// counts as empty. Example: one root with two children returns false.
		if (fields != null && fields.size() == 1) {
			FieldMetadata root = fields.get(0);
			return root.getChildFields().isEmpty();
		}

		return true;
	}


	public void openDataSource() {
		// Relies on the factory returning a UserDefinedLookupTableAdaptor, as the metadata is
		// reached through that class.
		UserDefinedLookupTableAdaptor lookupimpl = (UserDefinedLookupTableAdaptor) getModel();

		final GridViewDataDialog gridViewDataDialog = new GridViewDataDialog(Display.getCurrent().getActiveShell(),
				"Data Source Editor", true);
		try {
			DataRecordMetadata metadata = lookupimpl.getMetadata().getMetadata();
			gridViewDataDialog.setMetadata(metadata);
			// Loads the model's current value into the grid, parsed against the lookup metadata.
			FromStringSimulation simulation = new FromStringSimulation(metadata, getModel().getValue(),
					gridViewDataDialog);
			simulation.setCharset("UTF-8");

			gridViewDataDialog.setEditable(true);
			// The dialog is created before the simulation starts and before centering, since both
			// need its shell.
			gridViewDataDialog.create();

			simulation.start();

			ShellUtils.center(gridViewDataDialog.getShell());

			int dialogResult = gridViewDataDialog.open();
			if (dialogResult == Dialog.OK) {
				// Only OK writes the edited grid content back to the model; cancelling leaves the
				// value untouched.
				getModel().setValue(gridViewDataDialog.getValue());
			}
		} catch (MetadataException e) {
			Activator.logError("Failed to generate metadata.", e);
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Operation Failed",
					"Could not generate metadata:\n" + e.getMessage());
		}
	}

	@Override
	public List<ErrorMessage> onSave() {
		editor.getNameField().setFocus();

		// Checks run in order and stop at the first failure: no key fields, then every field a key
		// (for example two fields, both keys), then a blank name.
		if (model.getKeys().isEmpty()) {
			return Arrays.asList(new ErrorMessage[]{
					new ErrorMessage("Lookup table must declare at least on key field")});
		}

		if (model.getKeys().size() == model.getFields().size()) {
			return Arrays.asList(new ErrorMessage[]{
					new ErrorMessage("Lookup table must declare at least one non key field")});
		}

		if (StringUtils.isBlank(editor.getNameFieldText())) {
			return Arrays.asList(new ErrorMessage[]{new ErrorMessage("Name property can not be empty")});
		}

		doSave();
		return Collections.emptyList();
	}

	protected void doSave() {
		IUserDefinedLookupTable lookup = createLookup();
		// The finished table reaches the flow only through the caller's stack.
		getCommandStack().execute(new AddLookupCommand(getGraph(), lookup, getBus()));
	}

	protected IUserDefinedLookupTable createLookup() {
		UserDefinedLookupTableAdaptor adaptor = (UserDefinedLookupTableAdaptor) getModel();
		// Builds a new table from the edited model's name, keys and metadata, and copies its value
		// across on the next line.
		IUserDefinedLookupTable createUsedDefinedLookup = getGraph().getLookupTableFactory().createUsedDefinedLookup(
				model.getName(), adaptor.getKeys(), adaptor.getMetadata());
		createUsedDefinedLookup.setValue(getModel().getValue());
		return createUsedDefinedLookup;
	}

	public void setModel(IUserDefinedLookupTable model) {
		this.model = model;
	}

	public IUserDefinedLookupTable getModel() {
		return model;
	}

	public void setGraph(IDataMapperFlow graph) {
		this.graph = graph;
	}

	public IDataMapperFlow getGraph() {
		return graph;
	}

	public void setCommandStack(CommandStack commandStack) {
		this.commandStack = commandStack;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	/**
	 * Keeps the table viewer in step with model changes, whether they come from a command, an undo
	 * or a redo.
	 */
	private final class LookupTableChangeListener extends DefaultUserDefinedLookupTableChangeListener {
		@Override
		public void onFieldAdded(ILookupTable table, ILookupField newField) {

			editor.getTableViewer().add(newField);

			editor.getTable().setFocus();
			// After an add or remove, the last row is selected, not the row next to the changed
			// field.
			editor.getTable().setSelection(editor.getTable().getItems().length - 1);
			editor.getDataSourceAction().setEnabled(!isMetadataEmpty());

		}

		@Override
		public void onFieldRemoved(ILookupTable table, ILookupField removedField) {
			editor.getTableViewer().remove(removedField);

			editor.getTable().setFocus();
			editor.getTable().setSelection(editor.getTable().getItems().length - 1);
			editor.getDataSourceAction().setEnabled(!isMetadataEmpty());
		}

		@Override
		public void onFieldNameChanged(ILookupTable table, ILookupField field, String oldName) {
			editor.getTableViewer().update(field, null);
		}

		@Override
		public void onFieldKeyChanged(ILookupTable table, ILookupField field, Boolean oldValue) {
			editor.getTableViewer().update(field, null);
		}

		@Override
		public void onFieldTypeChanged(ILookupTable table, ILookupField field, IMetadataType oldType) {
			editor.getTableViewer().update(field, null);
		}
	}

	@Override
	public boolean onCancel() {
		return true;
	}

	public EventBus getBus() {
		return bus;
	}


}
