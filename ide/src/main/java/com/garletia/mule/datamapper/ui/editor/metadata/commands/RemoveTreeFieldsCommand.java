/*
 * Deletes one field from its parent list as an undoable command and fires a remove or add field
 * event on the bus each time.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataFieldEvent;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveTreeFieldsCommand extends Command {

    private FieldMetadata toDelete;
    private final EventBus bus;

    public RemoveTreeFieldsCommand(FieldMetadata toDelete, EventBus bus) {
        this.toDelete = toDelete;
        this.bus = bus;
    }

    @Override
    public void execute() {
        toDelete.getParentList().remove(toDelete);
        bus.fireEvent(new RemoveMetadataFieldEvent(toDelete));
    }

    @Override
    public void undo() {
        // Undo appends the field at the end of its parent list and then fires an add event.
        toDelete.getParentList().add(toDelete);
        bus.fireEvent(new AddMetadataFieldEvent(toDelete));
    }
}
