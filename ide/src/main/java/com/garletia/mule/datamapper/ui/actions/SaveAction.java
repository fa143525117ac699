/*
 * Save action for the DataMapper editor. A command stack listener enables it whenever the stack is
 * dirty. Running it delegates saving to the editor and then disables the action.
 */
package com.garletia.mule.datamapper.ui.actions;

import com.garletia.mule.datamapper.ui.editor.DataMapperEditor;

import java.util.EventObject;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SaveAction extends Action {

    private DataMapperEditor editor;

    private final CommandStack stack;

    public SaveAction(DataMapperEditor editor, CommandStack stack) {
        this.editor = editor;
        this.stack = stack;
        init();
    }

    protected void init() {
        stack.addCommandStackListener(new CommandStackListener() {
            @Override
            public void commandStackChanged(final EventObject event) {
                // The enabled state follows isDirty on every stack change, so undoing back to the
                // saved point disables the action again.
                setEnabled(stack.isDirty());
            }
        });

        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT_DISABLED));
        setText("Save");
        setToolTipText("Save mapping");
        // Starts disabled, because the listener reacts only to later stack changes.
        setEnabled(false);
    }

    @Override
    public void run() {
        editor.save();
        // Disabled directly after saving. The next stack change re-evaluates isDirty.
        setEnabled(false);
    }
    
}
