/*
 * Redo action bound to a GEF command stack. A listener enables it only while a redo is available
 * and sets the tooltip to the next command's label. The no-argument constructor leaves it disabled
 * with no stack, so setStack must come before run or updateStatusAndDescription, which both
 * dereference the stack.
 */
package com.garletia.mule.datamapper.ui.actions;

import java.util.EventObject;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class RedoAction extends Action {

    private CommandStack stack;

    public RedoAction() {
        init();
        this.setEnabled(false);
    }

    public RedoAction(CommandStack stack) {
        init();
        setStack(stack);
    }

    public void setStack(final CommandStack stack) {
        this.stack = stack;
        stack.addCommandStackListener(new CommandStackListener() {
            @Override
            public void commandStackChanged(EventObject event) {
                updateStatusAndDescription();
            }
        });
        // Syncs state at once, because the listener fires only on later stack changes.
        updateStatusAndDescription();
    }

    protected void init() {
        setId(ActionFactory.REDO.getId());
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
        setText("Redo");
    }

    public void updateStatusAndDescription() {
        setEnabled(stack.canRedo());
        Command nextRedoCommand = stack.getRedoCommand();
        // When nothing is left to redo, only the enabled state changes and the last tooltip text
        // is kept.
        if (nextRedoCommand != null) {
            setToolTipText("Redo : " + nextRedoCommand.getLabel());
        }
    }

    @Override
    public void run() {
        // Redo only runs if the stack still allows it, so calling run programmatically while
        // nothing is redoable does nothing.
        if (stack.canRedo()) {
        	stack.redo();
        }
    }
}
