/*
 * Drives the dialog for adding an input argument: handle wires the type combo of an
 * InputArgumentEditor, and onSave checks the entered fields and announces the new argument on the
 * event bus. handle must run before onSave, since it stores the editor that onSave and
 * getSelectedType read. The class selector row is shown only while the chosen type is an
 * ObjectArgumentType. In that case onSave builds a fresh ObjectArgumentType from the chosen class
 * name instead of using the listed type.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.event.AddInputArgumentEvent;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.ArgumentTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputArgumentEditorPresenter implements IDialogEditorPresenter<InputArgumentEditor> {

	private InputArgumentEditor editor;
	private EventBus bus;
	/**
	 * Read only for the uniqueness check; this class never adds through it, because the new
	 * argument leaves as an AddInputArgumentEvent.
	 */
	private final IInputArgumentsAccessor inputArgumentAccessor;

	public InputArgumentEditorPresenter(EventBus bus, IInputArgumentsAccessor inputArgumentAccessor) {
		super();
		this.bus = bus;
		this.inputArgumentAccessor = inputArgumentAccessor;
	}

	@Override
	public void handle(final InputArgumentEditor editor) {
		this.editor = editor;
		editor.getTypes().setContentProvider(new ArrayContentProvider());
		// The combo lists every type from the shared factory, and the label provider below shows
		// each one by its label.
		editor.getTypes().setInput(ArgumentTypeFactory.getDefault().getAllTypes());
		editor.getTypes().setLabelProvider(new LabelProvider() {
			
			public String getText(Object element) {
				return ((IArgumentType)element).getLabel();
			}
		});
		editor.getTypes().addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection yields null, which fails instanceof, so clearing the combo
				// also hides the class row.
				editor.getClassSelectorContainer().setVisible(getSelectedType() instanceof ObjectArgumentType);
			}
		});
		
		// Hidden at first because the combo starts with nothing selected.
		editor.getClassSelectorContainer().setVisible(false);
	}

	@Override
	public List<ErrorMessage> onSave() {
		String argName = editor.getNameLabel().getText();
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Name property can not be empty"));
		}
		// Check for duplications
		List<InputArgument> arguments = inputArgumentAccessor.getArguments();
		for (InputArgument inputArgument : arguments) {
			// Exact, case-sensitive match, so "total" and "Total" are both accepted.
			if (inputArgument.getName().equals(argName)) {
				return Arrays.asList(new ErrorMessage("Name must be unique"));
			}
		}
		String argExpression = editor.getMuleExpressionLabel().getText();
		if (argExpression.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Mule expression property can not be empty"));
		}
		ISelection selectedType = editor.getTypes().getSelection();
		// Checked here so that getSelectedType below never returns null.
		if (selectedType.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Type can not be empty"));
		}
		IArgumentType firstElement = getSelectedType();
		if (firstElement instanceof ObjectArgumentType) {
			String selectedClassName = editor.getClassSelector().getSelectedClassName();
			if (StringUtils.isEmpty(selectedClassName)) {
				return Arrays.asList(new ErrorMessage("Class Name must be selected"));
			}
			bus.fireEvent(new AddInputArgumentEvent(new InputArgument(argName, argExpression, new ObjectArgumentType(selectedClassName))));
		} else {
			bus.fireEvent(new AddInputArgumentEvent(new InputArgument(argName, argExpression, firstElement)));
		}
		return Collections.emptyList();
	}

	/**
	 * Takes the first element of the combo's selection, or null when nothing is selected; the cast
	 * relies on the viewer handing back a StructuredSelection.
	 */
	private IArgumentType getSelectedType() {
		ISelection selectedType = editor.getTypes().getSelection();
		StructuredSelection type = (StructuredSelection) selectedType;
		IArgumentType firstElement = (IArgumentType) type.getFirstElement();
		return firstElement;
	}

	@Override
	public boolean onCancel() {
		// Nothing is fired before onSave succeeds, so cancelling has no state to roll back.
		return true;
	}

}
