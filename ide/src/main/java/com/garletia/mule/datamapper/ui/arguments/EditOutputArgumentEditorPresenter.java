/*
 * Presenter that loads an existing output argument into an OutputArgumentEditor and, on a valid
 * save, replaces it through the GEF command stack. handle must run first, because it stores the
 * editor that onSave reads. The replacement is one CompoundCommand: a RemoveOutputArgumentCommand
 * for the old argument, then an AddOutputArgumentCommand for the new one. A single undo restores
 * the original, and each step also fires its bus event.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.ArgumentTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditOutputArgumentEditorPresenter implements
		IDialogEditorPresenter<OutputArgumentEditor> {

	private EventBus bus;

	private OutputArgumentEditor editor;

	private OutputArgument argumentToEdit;

	private CommandStack stack;

	private IOutputArgumentsAccessor accessor;

	public EditOutputArgumentEditorPresenter(CommandStack stack, EventBus bus,
			IOutputArgumentsAccessor accessor, OutputArgument argumentToEdit) {
		this.stack = stack;
		this.bus = bus;
		this.accessor = accessor;
		this.argumentToEdit = argumentToEdit;

	}

	@Override
	public void handle(final OutputArgumentEditor editor) {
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
		// The name is left editable here, so a save may rename the argument as part of the
		// replacement.
		this.editor.getNameLabel().setText(argumentToEdit.getName());
		if (argumentToEdit.getType() instanceof ObjectArgumentType) {
			this.editor.getClassSelector().setSelectedClassName(
					argumentToEdit.getType().getJavaType());
		}

		// Case-insensitive type-id matching lets the argument's stored type select its combo entry
		// even when it is a different object from the factory's instance.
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

		// Relies on the comparer set just above to find the matching entry.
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
		// Sets the initial visibility; the listener above only reacts to later selection changes.
		this.editor.getClassSelectorContainer().setVisible(
				isObjectInputArgument());
	}

	/**
	 * Returns the argument type currently selected in the types combo.
	 */
	private IArgumentType getSelectedType() {
		ISelection selectedType = editor.getTypes().getSelection();
		StructuredSelection type = ((StructuredSelection) selectedType);
		// An empty selection yields null here, which each instanceof check in this class treats as
		// a non-object type.
		IArgumentType firstElement = (IArgumentType) type.getFirstElement();
		return firstElement;
	}

	@Override
	public List<ErrorMessage> onSave() {
		String argName = editor.getNameLabel().getText();
		// Only the name and, for object types, the class name are validated; the first failure is
		// returned alone.
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage(
					"Name property can not be empty"));
		}
		IArgumentType firstElement = getSelectedType();
		if (firstElement instanceof ObjectArgumentType) {
			String selectedClassName = editor.getClassSelector()
					.getSelectedClassName();
			if (StringUtils.isEmpty(selectedClassName)) {
				return Arrays.asList(new ErrorMessage(
						"Class Name must be selected"));
			}
			OutputArgument outputArgument = new OutputArgument(argName,
					new ObjectArgumentType(selectedClassName));
			// Remove runs before add inside the compound. CompoundCommand undoes in reverse order,
			// so undo first removes the new argument and then restores the old one, each step
			// firing its event.
			CompoundCommand compoundCommand = new CompoundCommand(
					"Edit argument");
			compoundCommand.add(new RemoveOutputArgumentCommand(accessor,
					argumentToEdit, bus));
			compoundCommand.add(new AddOutputArgumentCommand(accessor,
					outputArgument, bus));
			stack.execute(compoundCommand);
		} else {
			// Same replacement as the object branch, except the selected combo type is reused
			// directly instead of building an ObjectArgumentType from a class name.
			OutputArgument outputArgument = new OutputArgument(argName,
					firstElement);
			CompoundCommand compoundCommand = new CompoundCommand(
					"Edit argument");
			compoundCommand.add(new RemoveOutputArgumentCommand(accessor,
					argumentToEdit, bus));
			compoundCommand.add(new AddOutputArgumentCommand(accessor,
					outputArgument, bus));
			stack.execute(compoundCommand);
		}

		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Cancelling is always accepted; nothing reaches the stack before save.
		return true;
	}

	private boolean isObjectInputArgument() {
		return getSelectedType() instanceof ObjectArgumentType;
	}
}
