/*
 * Drives the dialog for adding an output argument. It follows the input version, except that there
 * is no expression field and the new argument goes through the GEF command stack. handle must run
 * first: it stores the editor, fills the type combo from the factory and shows the class row only
 * for an ObjectArgumentType. onSave checks name, uniqueness, type and class in that order. On
 * success it executes an AddOutputArgumentCommand, so the addition is recorded on the stack.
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
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputArgumentEditorPresenter implements IDialogEditorPresenter<OutputArgumentEditor> {

    private OutputArgumentEditor editor;
    private EventBus bus;
    private final IOutputArgumentsAccessor outputArgumentAccessor;
    /**
     * Receives each add command, so every accepted addition enters the stack's undo history.
     */
    private CommandStack stack;

    public OutputArgumentEditorPresenter(CommandStack stack, EventBus bus,
            IOutputArgumentsAccessor inputArgumentAccessor) {
        super();
        this.stack = stack;
        this.bus = bus;
        // Read by onSave for the uniqueness check, and handed to each add command along with the
        // bus.
        this.outputArgumentAccessor = inputArgumentAccessor;
    }

    @Override
    public void handle(final OutputArgumentEditor editor) {
        this.editor = editor;
        editor.getTypes().setContentProvider(new ArrayContentProvider());
        editor.getTypes().setInput(ArgumentTypeFactory.getDefault().getAllTypes());
        editor.getTypes().setLabelProvider(new LabelProvider() {

            public String getText(Object element) {
                return ((IArgumentType) element).getLabel();
            }
        });
        editor.getTypes().addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // A null from an empty selection fails instanceof, which hides the row.
                editor.getClassSelectorContainer().setVisible(getSelectedType() instanceof ObjectArgumentType);
            }
        });

        // Starts hidden because no type is selected yet.
        editor.getClassSelectorContainer().setVisible(false);
    }

    @Override
    public List<ErrorMessage> onSave() {
        String argName = editor.getNameLabel().getText();
        if (argName.isEmpty()) {
            return Arrays.asList(new ErrorMessage("Name property can not be empty"));
        }
        // Check for duplications
        List<OutputArgument> arguments = outputArgumentAccessor.getArguments();
        for (OutputArgument outputArgument : arguments) {
            // Exact, case-sensitive comparison against the names of the existing output arguments.
            if (outputArgument.getName().equals(argName)) {
                return Arrays.asList(new ErrorMessage("Name must be unique"));
            }
        }
        ISelection selectedType = editor.getTypes().getSelection();
        // Guarding here ensures getSelectedType returns non-null below.
        if (selectedType.isEmpty()) {
            return Arrays.asList(new ErrorMessage("Type can not be empty"));
        }
        IArgumentType firstElement = getSelectedType();
        if (firstElement instanceof ObjectArgumentType) {
            String selectedClassName = editor.getClassSelector().getSelectedClassName();
            if (StringUtils.isEmpty(selectedClassName)) {
                return Arrays.asList(new ErrorMessage("Class Name must be selected"));
            }
            // A new ObjectArgumentType carries the chosen class name, so the argument's type holds
            // that class rather than the generic entry picked in the combo.
            stack.execute(new AddOutputArgumentCommand(outputArgumentAccessor, new OutputArgument(argName, new ObjectArgumentType(
                    selectedClassName)), bus));
        } else {
            stack.execute(new AddOutputArgumentCommand(outputArgumentAccessor, new OutputArgument(argName, firstElement), bus));
        }
        return Collections.emptyList();
    }

    /**
     * Returns the first element of the combo selection, or null when the selection is empty.
     */
    private IArgumentType getSelectedType() {
        ISelection selectedType = editor.getTypes().getSelection();
        StructuredSelection type = (StructuredSelection) selectedType;
        IArgumentType firstElement = (IArgumentType) type.getFirstElement();
        return firstElement;
    }

    @Override
    public boolean onCancel() {
        // No command runs before onSave succeeds, so cancelling leaves the stack untouched.
        return true;
    }

}
