/*
 * Replaces the data structure recorded on a graph metadata object as an undoable editor command.
 * The previous structure is read when the command is built. Execute writes the new structure and
 * undo writes the old one back, and both then fire an edit event for the same metadata on the
 * event bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.EditGraphMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeMetadataDataStructureCommand extends Command {

    private final DataStructure dataStructure;
    private DataStructure oldDataStructure;
    private GraphMetadata metadata;
    private EventBus bus;

    public ChangeMetadataDataStructureCommand(DataStructure dataStructure, GraphMetadata metadata, EventBus bus) {
        this.dataStructure = dataStructure;
        this.metadata = metadata;
        this.bus = bus;
        // Captured at construction, not in execute, so undo restores whatever structure the
        // metadata had when the command was created.
        this.oldDataStructure = TreeMetadataUtils.getDataStructure(metadata);
    }

    @Override
    public void execute() {
        TreeMetadataUtils.setDataStructure(metadata, dataStructure);
        bus.fireEvent(new EditGraphMetadataFieldEvent(metadata));
    }

    @Override
    public void undo() {
        TreeMetadataUtils.setDataStructure(metadata, oldDataStructure);
        bus.fireEvent(new EditGraphMetadataFieldEvent(metadata));
    }

    @Override
    public String getLabel() {
        return "Change " + this.metadata.getName();
    }

}
