/*
 * Drives the preview input-argument dialog. handle fills the editor's table with one editable row
 * per declared input argument, showing its mocked Groovy expression. onSave writes the edited
 * expressions back to the preview data through an undoable command. The rows are copies, so edits
 * change nothing in the model until onSave runs. handle must run before onSave, which reads the
 * editor and row list that handle sets.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

public class PreviewInputArgumentDialogPresenter implements IDialogEditorPresenter<PreviewInputArgumentEditor> {

	private IPreviewDataAccessor previewDataAccessor;
	private IInputArgumentsAccessor inputArgumentAccessor;
	/**
	 * Working copies shown in the table, rebuilt on each handle call.
	 */
	private List<InputArgument> mockedInputArgument;
	private CommandStack stack;
	private PreviewInputArgumentEditor editor;

	/**
	 * 
	 * @param previewDataAccessor
	 *            The graph element that holds the mocked expressions of the
	 *            {@link InputArgument}s
	 * @param inputArgumentAccessor
	 *            The graph element that holds the list of
	 *            {@link InputArgument}s
	 * @param stack
	 *            The command stack on which the change of the mocked
	 *            arguments is executed
	 */
	public PreviewInputArgumentDialogPresenter(IPreviewDataAccessor previewDataAccessor, IInputArgumentsAccessor inputArgumentAccessor, CommandStack stack) {
		this.previewDataAccessor = previewDataAccessor;
		this.inputArgumentAccessor = inputArgumentAccessor;
		this.stack = stack;
	}

	@Override
	public void handle(PreviewInputArgumentEditor editor) {
		this.editor = editor;
		this.mockedInputArgument = new ArrayList<InputArgument>();
		editor.getArgumentsTableViewer().setContentProvider(new ArrayContentProvider());
		editor.getArgumentsTableViewer().setLabelProvider(new ArgumentLabelProvider());
		editor.getArgumentsTableViewer().setCellModifier(new ArgumentCellModifier(editor));
		// Without an arguments accessor the table stays empty, and saving then stores an empty
		// map.
		if (inputArgumentAccessor != null) {
			List<InputArgument> inputArguments = inputArgumentAccessor.getArguments();
			for (InputArgument inputArgumentElement : inputArguments) {
				String mockedExpression = previewDataAccessor.getMockedInputArguments().get(inputArgumentElement.getName());
				// An argument with no stored mock shows the text null. If saved unchanged, that
				// text is kept as its expression and later evaluates to null.
				mockedInputArgument.add(new InputArgument(inputArgumentElement.getName(), mockedExpression == null ? "null" : mockedExpression, inputArgumentElement.getType()));
			}
		}
		editor.getArgumentsTableViewer().setInput(mockedInputArgument);
		// One text editor per column, in column order; only the value column accepts edits, as
		// canModify decides.
		CellEditor[] editors = new CellEditor[3];
		editors[0] = new TextCellEditor(editor.getArgumentsTableViewer().getTable(), SWT.NONE);
		editors[1] = new TextCellEditor(editor.getArgumentsTableViewer().getTable(), SWT.NONE);
		editors[2] = new TextCellEditor(editor.getArgumentsTableViewer().getTable(), SWT.NONE);
		editor.getArgumentsTableViewer().setCellEditors(editors);

	}

	@Override
	public List<ErrorMessage> onSave() {
		// Moving focus away from an open cell editor makes it apply its value, so the last typed
		// expression is in the rows before they are read.
		editor.getArgumentsTableViewer().getTable().forceFocus();
		Map<String, String> arguments = new HashMap<String, String>();
		// Rows with the same name collapse into one map entry, and the later row wins.
		for (InputArgument argument : mockedInputArgument) {
			arguments.put(argument.getName(), argument.getExpression());
		}
		// Running the change as a command puts it on the editor's undo history.
		stack.execute(new SetMockedInputArgumentsCommand(previewDataAccessor, arguments));
		// No validation is done, so saving never reports errors.
		return Collections.<ErrorMessage> emptyList();
	}

	@Override
	public boolean onCancel() {
		// Returning true lets the dialog close; nothing has been written, because edits live only
		// in the row copies.
		return true;
	}

	private final class ArgumentCellModifier implements ICellModifier {
		private PreviewInputArgumentEditor editor;

		public ArgumentCellModifier(PreviewInputArgumentEditor editor) {
			this.editor = editor;
		}

		/**
		 * JFace passes the table item here rather than the row object, unlike getValue and
		 * canModify, so the row is taken from the item's data.
		 */
		public void modify(Object element, String property, Object value) {
			TableItem item = (TableItem) element;
			if (property.equals(PreviewInputArgumentEditor.KEY_VALUE_COLUMN)) {
				((InputArgument) item.getData()).setExpression(String.valueOf(value));
				editor.getArgumentsTableViewer().refresh();
			}
		}

		public Object getValue(Object element, String property) {
			if (property.equals(PreviewInputArgumentEditor.KEY_VALUE_COLUMN)) {
				return ((InputArgument) element).getExpression();
			}
			return null;
		}

		public boolean canModify(Object element, String property) {
			return property.equals(PreviewInputArgumentEditor.KEY_VALUE_COLUMN);
		}
	}

	private static class ArgumentLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column indexes follow the editor's column order: name, type label, then expression. Any
		 * other index also shows the expression.
		 */
		public String getColumnText(Object element, int columnIndex) {
			InputArgument argument = (InputArgument) element;
			switch (columnIndex) {
			case 0:
				return argument.getName();
			case 1:
				return argument.getType().getLabel();
			case 2:
				return argument.getExpression();
			}
			return argument.getExpression();
		}
	}

}
