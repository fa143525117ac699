/*
 * Moves a field to a new position within its parent list and back again on undo, firing an edit
 * event for the parent metadata after each move.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.EditGraphMetadataFieldEvent;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class SetFieldIndexCommand extends Command {

    private int index;
    private FieldMetadata field;
    private int oldIndex;
    private final EventBus bus;

    public SetFieldIndexCommand(int index, FieldMetadata field, EventBus bus) {
        this.index = index;
        this.field = field;
        this.bus = bus;
    }

    @Override
    public void execute() {
        // The old index is read at execute time, so each execute records the position the field
        // moves from.
        oldIndex = field.getParentList().indexOf(field);
        setFieldIndex(index);
    }

    @Override
    public void undo() {
        setFieldIndex(oldIndex);
    }

    private void setFieldIndex(int index) {
        List<FieldMetadata> parentList = field.getParentList();
        parentList.remove(field);
        // The index applies to the list after removal; moving a from 0 to 2 in [a, b, c] gives [b,
        // c] and then [b, c, a], and undo with 0 gives [a, b, c].
        parentList.add(index, field);
        bus.fireEvent(new EditGraphMetadataFieldEvent(field.getParentMetadata()));
    }
}
