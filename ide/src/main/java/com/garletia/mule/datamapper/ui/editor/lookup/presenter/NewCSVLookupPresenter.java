/*
 * Drives the dialog that creates a CSV lookup table. handle gets a model from initModel and fills
 * the widgets from it. It then registers listeners that write each widget change (name, file,
 * encoding, line ending, quote character, quoted flag) back to the model, while a change listener
 * on the model keeps the table viewer in step as fields change. onSave validates, detaches that
 * listener and calls doSave, which by default adds a new lookup to the graph through a command on
 * the main stack. Subclasses override initModel and doSave to edit an existing table instead.
 * handle must run before onSave or onCancel, because both use the model it sets.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.editor.lookup.CSVLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupFieldCellModifier;
import com.garletia.mule.datamapper.ui.editor.lookup.SimpleLookupContentProvider;
import com.garletia.mule.datamapper.ui.editor.lookup.SimpleLookupLabelProvider;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupCommand;
import com.garletia.mule.datamapper.ui.graph.DefaultUserDefinedLookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.impl.CSVLookupTableAdaptor;
import com.garletia.mule.datamapper.ui.preview.DataMapperErrorEvent;
import com.garletia.mule.datamapper.ui.preview.DataMapperNoErrorEvent;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class NewCSVLookupPresenter implements IDialogEditorPresenter<CSVLookupEditor> {

	/**
	 * Shown by handleError both in the error event and in the exception dialog.
	 */
	private static final String ERROR_MESSAGE = "An error occur trying to parse csv file.\nPlease Check your csv file is wellformed";
	private static final String ERROR_TITLE = "An error occur trying to parse csv file";
	private ICSVLookupTable model;
	private IDataMapperFlow graph;
	private CSVLookupEditor editor;
	/**
	 * Created once in the constructor, added to the model in handle and removed in onClose.
	 */
	private IUserDefinedLookupTableChangeListener changeListener;
	/**
	 * Handed to the cell modifier instead of the main stack, so the cell modifier gets its own
	 * stack separate from the graph's.
	 */
	private CommandStack localStack;
	/**
	 * Main command stack. doSave puts the add command here.
	 */
	private CommandStack stack;
	private final EventBus bus;

	public NewCSVLookupPresenter(final IDataMapperFlow graph, final CommandStack stack, final EventBus bus) {
		this.bus = bus;
		setGraph(graph);
		setStack(stack);
		localStack = new CommandStack();
		changeListener = new LookupTableChangeListener();
	}

	@Override
	public void handle(final CSVLookupEditor dbEditor) {
		this.editor = dbEditor;
		// initModel must come first, because every later line reads getModel.
		initModel();
		getModel().addChangeListener(changeListener);

		editor.getTableViewer().setCellModifier(new LookupFieldCellModifier(getModel(), localStack, getBus()));

		editor.getTableViewer().setLabelProvider(new SimpleLookupLabelProvider());
		editor.getTableViewer().setContentProvider(new SimpleLookupContentProvider());

		editor.getNameField().addVerifyListener(new CIdentifierVerifyListener());

		editor.getNameField().setText(getModel().getName());
		editor.getCsvField().setFilePath(getModel().getCSVFilePath());

		// Rows come from the model through the content provider set above.
		editor.getTableViewer().setInput(getModel());
		// The combos receive the model's current values wrapped as single-element selections.
		editor.setLineEndings(new StructuredSelection(getModel().getLineEnding()));
		editor.setQuoteChar(new StructuredSelection(getModel().getQuoteChar()));
		editor.isQuotedString(getModel().isQuoted());

		editor.getEncodingView().setEncodingComponent(getModel().getEncoding());

		// Registered after the name field's text is set above, so the initial fill does not write
		// back into the model.
		editor.getNameField().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				getModel().setName(editor.getNameField().getText());

			}
		});

		editor.getCsvField().addSelectionListener(new ISelectionListener() {

			@Override
			public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
				onCsvFileSelected(editor.getCsvField().getFilePath());
			}
		});

		editor.getEncodingView().addSelectionChangeListener(new ISelectionListener() {

			@Override
			public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
				getModel().setEncoding(editor.getEncodingView().getSelectedEncoding());
			}
		});

		// Each selection change stores the combo's first selected element on the model as a
		// String.
		editor.getLineEndingsCombo().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection) editor.getLineEndingsCombo()
						.getSelection();
				getModel().setLineEnding((String) selection.getFirstElement());
			}
		});

		editor.getQuoteCharCombo().addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				final IStructuredSelection selection = (IStructuredSelection) editor.getQuoteCharCombo()
						.getSelection();
				getModel().setQuoteChar((String) selection.getFirstElement());
			}
		});

		editor.getQuotedStringButton().addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// isQuoted with an argument acts as the setter for the quoted flag.
				getModel().isQuoted(editor.getQuotedStringButton().getSelection()); 

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	/**
	 * The key ids are read before the path changes and are set again afterwards, so picking a file
	 * keeps the earlier key choices. On success, an event carrying the same EXCEPTION code that
	 * handleError uses is fired. On any exception, handleError runs instead.
	 */
	protected void onCsvFileSelected(String path) {
		try {
			final List<String> keys = model.getKeysIds();
			model.setCSVFilePath(path);
			model.setKeysIds(keys);
			editor.getTableViewer().refresh();
			bus.fireEvent(new DataMapperNoErrorEvent(ErrorDescription.ErrorCode.EXCEPTION));
		} catch (final Exception e) {
			handleError(e);
		}

	}

	protected void handleError(final Exception e) {
		// Only one level of cause is unwrapped: a wrapper around a parse exception reports the
		// parse exception, and an exception with no cause is reported as itself.
		final Throwable t = e.getCause() != null ? e.getCause() : e;
		bus.fireEvent(new DataMapperErrorEvent(ErrorDescription.ErrorCode.EXCEPTION, ERROR_TITLE, ERROR_MESSAGE, t));
		WidgetUtils.showException(ERROR_TITLE, ERROR_MESSAGE, t);
	}

	protected void initModel() {
		// Default model: named "Lookup Table", with no fields, fresh lookup metadata and an empty
		// CSV path.
		setModel(getGraph().getLookupTableFactory().createCSVLookup("Lookup Table", Collections.<ILookupField> emptyList(),
				new MetadataFactory().createLookupTableMetadata(), ""));
	}

	@Override
	public List<ErrorMessage> onSave() {
		// Checks run in order and only the first failure is returned. With 0 keys the key error
		// wins. With 2 keys out of 2 fields the non-key error is returned. Only then are the name
		// and the line ending checked.
		editor.getNameField().setFocus();

		if (model.getKeys().isEmpty()) {
			return Arrays.asList(new ErrorMessage("Lookup table must declare at least on key field"));
		} else if (model.getKeys().size() == model.getFields().size()) {
			return Arrays.asList(new ErrorMessage("Lookup table must declare at least one non key field"));
		} else if (StringUtils.isBlank(editor.getNameFieldText())) {
			return Arrays.asList(new ErrorMessage("Name property can not be empty"));
		} else if (editor.getLineEndingsCombo().getSelection().isEmpty()) {
			return Arrays.asList(new ErrorMessage("The line ending field can not be empty"));
		} else {

			// The listener is detached before doSave, so model changes made while saving (such as
			// the edit subclass putting the table back) no longer reach the viewer.
			onClose();
			doSave();
			return Collections.emptyList();
		}
	}

	public void onClose() {
		getModel().removeChangeListener(changeListener);
	}

	public CSVLookupEditor getEditor() {
		return editor;
	}

	protected void doSave() {
		// A new table is built from the model's values, and that new table, not the dialog model,
		// is what gets added to the graph.
		final ILookupTable lookup = createLookup();
		getStack().execute(new AddLookupCommand(getGraph(), lookup, getBus()));
	}

	protected ICSVLookupTable createLookup() {
		// The model must be a CSVLookupTableAdaptor, otherwise this cast throws
		// ClassCastException.
		final CSVLookupTableAdaptor adaptor = (CSVLookupTableAdaptor) getModel();
		final String csvFilePath = model.getCSVFilePath();
		return getGraph().getLookupTableFactory().createCSVLookup(model.getName(), getModel().getKeys(),
				adaptor.getMetadata(), csvFilePath);
	}

	public void setModel(final ICSVLookupTable model) {
		this.model = model;
	}

	public ICSVLookupTable getModel() {
		return model;
	}

	public void setGraph(IDataMapperFlow graph) {
		this.graph = graph;
	}

	public IDataMapperFlow getGraph() {
		return graph;
	}

	public void setStack(final CommandStack stack) {
		this.stack = stack;
	}

	public CommandStack getStack() {
		return stack;
	}

	/**
	 * Mirrors model changes into the viewer. Adds and removes also focus the table and select its
	 * last row. Name, key and type changes refresh only the affected row.
	 */
	private final class LookupTableChangeListener extends DefaultUserDefinedLookupTableChangeListener {
		@Override
		public void onFieldAdded(ILookupTable table, ILookupField newField) {
			editor.getTableViewer().add(newField);
			editor.getTable().setFocus();
			// After an add, the last row is the new field.
			editor.getTable().setSelection(editor.getTable().getItems().length - 1);
		}

		@Override
		public void onFieldRemoved(ILookupTable table, ILookupField removedField) {
			editor.getTableViewer().remove(removedField);
			editor.getTable().setFocus();
			editor.getTable().setSelection(editor.getTable().getItems().length - 1);
		}

		@Override
		public void onFieldNameChanged(ILookupTable table, ILookupField field, String oldName) {
			// A null property list asks the viewer to refresh the row's label in full.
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
		// The listener is detached so the model no longer updates the closed dialog. Returning
		// true lets the dialog close.
		onClose();
		return true;
	}

	public EventBus getBus() {
		return bus;
	}
}
