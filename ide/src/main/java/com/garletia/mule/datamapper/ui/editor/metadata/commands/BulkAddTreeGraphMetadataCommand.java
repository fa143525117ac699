/*
 * Undoable command that adds a list of graph metadata to a metadata accessor in list order and
 * fires a single bulk-add event. undo removes the same graphs and fires one bulk-remove event. The
 * list is kept by reference, so any changes the caller makes to it after construction affect both
 * execute and undo.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.BulkAddMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.editor.event.BulkRemoveMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class BulkAddTreeGraphMetadataCommand extends Command
{
    private List<GraphMetadata> newMetadatas;

    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;

    private EventBus bus;

    public BulkAddTreeGraphMetadataCommand(IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus, List<GraphMetadata> metadatas)
    {
        this.metadataAccessor = metadataAccessor;
        this.bus = bus;
        this.newMetadatas = metadatas;
    }

    public void execute()
    {
        for (GraphMetadata newMetadata : newMetadatas)
        {
            // Each graph goes through the accessor one at a time; the event only follows after all
            // of them are added.
            getMetadataAcessor().addMetadata(newMetadata);
        }
        // One event carries the whole list instead of one event per graph; the bus must not be
        // null.
        bus.fireEvent(new BulkAddMetadataGraphEvent(newMetadatas));
    }

    protected IMetadataAccessor<IMappingFormatProperties> getMetadataAcessor()
    {
        return metadataAccessor;
    }

    public void undo()
    {
        for (GraphMetadata newMetadata : newMetadatas)
        {
            getMetadataAcessor().removeMetadata(newMetadata);
        }
        bus.fireEvent(new BulkRemoveMetadataGraphEvent(newMetadatas));
    }
}
