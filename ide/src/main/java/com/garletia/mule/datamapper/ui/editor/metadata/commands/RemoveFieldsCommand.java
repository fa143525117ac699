/*
 * Removes several fields from their parent lists and puts each back at its former position on
 * undo.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;

import org.eclipse.gef.commands.Command;

public class RemoveFieldsCommand extends Command {

    private FieldMetadata[] toDelete;
    private int[] oldIndexes;

    /**
     * Fields must be passed in ascending order of their index; a field missing from its parent
     * list yields -1 and also fails the check.
     */
    public RemoveFieldsCommand(FieldMetadata[] toDelete) {
        this.toDelete = toDelete;
        int maxIndex = 0;
        oldIndexes = new int[toDelete.length];
        for (int i = 0; i < toDelete.length; i++) {
            int index = toDelete[i].getParentList().indexOf(toDelete[i]);
            if (index < maxIndex)
                throw new IllegalArgumentException("deleted fields must be in the same order as stored in the metadata");
            if (index > maxIndex)
                maxIndex = index;
            oldIndexes[i] = index;
        }
    }

    @Override
    public void execute() {
        for (FieldMetadata field : toDelete) {
            field.getParentList().remove(field);
        }
    }

    @Override
    public void undo() {
        // Re-inserting in ascending index order restores every position; with fields removed from
        // indexes 1 and 3, adding at 1 first makes index 3 correct for the second.
        for (int i = 0; i < toDelete.length; i++) {
            toDelete[i].getParentList().add(oldIndexes[i], toDelete[i]);
        }
    }
}
