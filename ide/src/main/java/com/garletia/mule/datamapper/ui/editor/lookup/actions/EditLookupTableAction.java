/*
 * Opens an editing dialog for one lookup table and picks the editor and presenter by the table's
 * LookupType. Each branch builds a presenter from the flow, the table, the command stack and the
 * event bus, so edits made in the dialog go through the same undo stack and bus as the rest of the
 * editor. WidgetUtils wraps each presenter in a TitleAreaDialog, which is then opened. Only the
 * flow-reference branch listens for lookup error events while its dialog is shown. A type that
 * matches none of the four branches does nothing.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.ILookupErrorListener;
import com.garletia.mule.datamapper.ui.editor.lookup.CSVLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.DataBaseLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.FlowRefLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.UserDefinedLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditCSVLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditDataBaseLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditFlowRefLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditUserDefinedLookupPresenter;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.LookupType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditLookupTableAction extends Action {
	/**
	 * Default text for the dialog's message area; clearError writes it back after an error message
	 * has replaced it.
	 */
	private static final String EDIT_LOOKUP_MESSAGE = "Edit the properties of lookup";
	private IDataMapperFlow flow;
	private ILookupTable selectedElement;
	private CommandStack commandStack;
	private EventBus bus;
	/**
	 * Used only by the flow-reference presenter, which is the only one built with it.
	 */
	private final IMuleFlowProvider provider;
	/**
	 * Holds the listener from the latest flow-reference run, so unregisterErrorListener removes
	 * that same instance from the bus.
	 */
	private ILookupErrorListener errorListener;

	/**
	 * Keeps the collaborators for run and sets the menu label, the tooltip and the edit icon,
	 * which is loaded from /icons/edit.gif.
	 */
	public EditLookupTableAction(ILookupTable selectedElement, IDataMapperFlow flow, IMuleFlowProvider provider, CommandStack commandStack, EventBus bus) {
		this.flow = flow;
		this.selectedElement = selectedElement;
		this.provider = provider;
		this.commandStack = commandStack;
		this.bus = bus;
		this.setText("Edit lookup table");
		this.setToolTipText("Edit lookup table");
		this.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
	}

	public void run() {
		// The type decides which table interface the element is cast to, so the type must match
		// the element's real interface or the cast fails.
		LookupType lookupType = selectedElement.getType();
		if (lookupType == LookupType.UserDefined) {
			final EditUserDefinedLookupPresenter presenter = new EditUserDefinedLookupPresenter(flow, (IUserDefinedLookupTable) selectedElement, commandStack, bus);
			final TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(UserDefinedLookupEditor.class, presenter, "Edit User defined Lookup", EDIT_LOOKUP_MESSAGE);
			// The model is set after the dialog is created and before it opens, so the editor
			// already has the table's values when it first appears.
			presenter.setModel((IUserDefinedLookupTable) selectedElement);
			createEditorDialog.open();
		} else if (lookupType == LookupType.CSV) {
			// The CSV and database branches make no setModel call, so those presenters get the
			// table only through their constructors.
			final EditCSVLookupPresenter presenter = new EditCSVLookupPresenter(flow, (ICSVLookupTable) selectedElement, commandStack, bus);
			final TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(CSVLookupEditor.class, presenter, "Edit CSV Lookup", EDIT_LOOKUP_MESSAGE);
			createEditorDialog.open();
		} else if (lookupType == LookupType.DataBase) {
			final EditDataBaseLookupPresenter presenter = new EditDataBaseLookupPresenter(flow, (IDataBaseLookupTable) selectedElement, commandStack, bus);
			final TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(DataBaseLookupEditor.class, presenter, "Edit Data Base Lookup", EDIT_LOOKUP_MESSAGE);
			createEditorDialog.open();
		} else if (lookupType == LookupType.FlowRef) {
			final EditFlowRefLookupPresenter presenter = new EditFlowRefLookupPresenter(flow, (IFlowRefLookupTable) selectedElement, commandStack, bus, provider);
			final TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(FlowRefLookupEditor.class, presenter, "Edit User defined Lookup", EDIT_LOOKUP_MESSAGE);
			presenter.setModel((IFlowRefLookupTable) selectedElement);

			// The listener is registered before open, so error events fired while the dialog is up
			// are shown in its message area.
			registerErrorListener(createEditorDialog);
			createEditorDialog.open();
			// The listener is removed right after open returns, so later lookup errors are not
			// sent to this dialog.
			unregisterErrorListener();
		}
	}

	private void unregisterErrorListener() {
		bus.unRegisterListener(DataMapperEventTypes.ON_LOOKUP_ERROR, errorListener);
	}

	/**
	 * Replaces errorListener with a new listener bound to the given dialog, then registers it for
	 * ON_LOOKUP_ERROR.
	 */
	private void registerErrorListener(final TitleAreaDialog createEditorDialog) {
		errorListener = new ILookupErrorListener() {
			@Override
			public void displayError(String errorDescription) {
				// Shows the error text with the ERROR level, so the title area marks it as an
				// error.
				createEditorDialog.setMessage(errorDescription, IMessageProvider.ERROR);
			}

			@Override
			public void clearError() {
				// Puts the default edit message back with level NONE, which removes the error
				// marking.
				createEditorDialog.setMessage(EDIT_LOOKUP_MESSAGE, IMessageProvider.NONE);
			}
		};
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_ERROR, errorListener);
	}
}
