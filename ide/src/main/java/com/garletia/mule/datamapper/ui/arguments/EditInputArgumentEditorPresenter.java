/*
 * Presenter that fills an InputArgumentEditor with an existing input argument and turns a valid
 * save into bus events. handle must run before onSave, because it stores the editor that onSave
 * and the selection helpers read. On success the old argument is replaced by firing
 * RemoveInputArgumentEvent for it, then AddInputArgumentEvent for a newly built InputArgument; no
 * command stack is involved.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.event.AddInputArgumentEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveInputArgumentEvent;
import com.garletia.mule.datamapper.ui.graph.impl.ArgumentTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditInputArgumentEditorPresenter implements
		IDialogEditorPresenter<InputArgumentEditor> {

	private EventBus bus;

	private InputArgumentEditor editor;

	private InputArgument argumentToEdit;

	public EditInputArgumentEditorPresenter(EventBus bus,
			InputArgument argumentToEdit) {
		this.bus = bus;
		this.argumentToEdit = argumentToEdit;
	}

	@Override
	public void handle(final InputArgumentEditor editor) {
		this.editor = editor;
		this.editor.getTypes().setContentProvider(new ArrayContentProvider());
		this.editor.getTypes().setInput(
				ArgumentTypeFactory.getDefault().getAllTypes());
		this.editor.getTypes().setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IArgumentType) element).getLabel();
			}
		});
		this.editor.getNameLabel().setText(argumentToEdit.getName());
		// The name is shown but locked, so the replacement argument built in onSave always keeps
		// the original name.
		this.editor.getNameLabel().setEditable(false);
		this.editor.getMuleExpressionLabel().setText(
				argumentToEdit.getExpression());
		// Only object types carry a class name; for every other type the class selector is left
		// untouched.
		if (argumentToEdit.getType() instanceof ObjectArgumentType) {
			this.editor.getClassSelector().setSelectedClassName(
					argumentToEdit.getType().getJavaType());
		}

		// Types are matched by type id, ignoring case, so the argument's stored type can select
		// its combo entry even when it is a different object from the factory's instance. Ids that
		// differ only in letter case count as the same type.
		this.editor.getTypes().setComparer(new IElementComparer() {

			@Override
			public int hashCode(Object element) {
				return ((IArgumentType) element).getTypeId().hashCode();
			}

			@Override
			public boolean equals(Object a, Object b) {
				return ((IArgumentType) a)
						.getTypeId().equalsIgnoreCase(
								((IArgumentType) b).getTypeId());
			}
		});

		// Must come after setComparer, because the viewer uses the comparer to find the entry to
		// select.
		this.editor.getTypes().setSelection(
				new StructuredSelection(argumentToEdit.getType()));
		this.editor.getTypes().addSelectionChangedListener(
				new ISelectionChangedListener() {

					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						editor.getClassSelectorContainer().setVisible(
								isObjectInputArgument());
					}
				});
		// Sets the initial visibility; the listener above is added after setSelection, so it only
		// reacts to later changes.
		this.editor.getClassSelectorContainer().setVisible(
				isObjectInputArgument());
	}

	/**
	 * Returns the argument type currently selected in the types combo.
	 */
	private IArgumentType getSelectedType() {
		// Assumes the viewer returns a StructuredSelection. An empty selection yields null here,
		// which the instanceof checks treat as a non-object type.
		ISelection selectedType = editor.getTypes().getSelection();
		StructuredSelection type = ((StructuredSelection) selectedType);
		IArgumentType firstElement = (IArgumentType) type.getFirstElement();
		return firstElement;
	}

	@Override
	public List<ErrorMessage> onSave() {
		String argName = editor.getNameLabel().getText();
		// Checks run in the order name, expression, class name; the first failure is returned
		// alone as a one-element list.
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage(
					"Name property can not be empty"));
		}
		String argExpression = editor.getMuleExpressionLabel().getText();
		if (argExpression.isEmpty()) {
			return Arrays.asList(new ErrorMessage(
					"Mule expression property can not be empty"));
		}
		IArgumentType firstElement = getSelectedType();
		if (firstElement instanceof ObjectArgumentType) {
			String selectedClassName = editor.getClassSelector()
					.getSelectedClassName();
			if (StringUtils.isEmpty(selectedClassName)) {
				return Arrays.asList(new ErrorMessage(
						"Class Name must be selected"));
			}
			// Remove is fired before add. The two branches differ only in the type: this one
			// builds a fresh ObjectArgumentType from the chosen class name, while the other reuses
			// the selected combo entry.
			bus.fireEvent(new RemoveInputArgumentEvent(argumentToEdit));
			bus.fireEvent(new AddInputArgumentEvent(new InputArgument(argName,
					argExpression, new ObjectArgumentType(selectedClassName))));
		} else {
			bus.fireEvent(new RemoveInputArgumentEvent(argumentToEdit));
			bus.fireEvent(new AddInputArgumentEvent(new InputArgument(argName,
					argExpression, firstElement)));
		}
		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Cancel is always accepted, since no event is fired before save.
		return true;
	}

	private boolean isObjectInputArgument() {
		return getSelectedType() instanceof ObjectArgumentType;
	}
}
