/*
 * The mirror of the bulk add command. execute removes each listed graph from the metadata accessor
 * and fires one bulk-remove event. undo adds them back in list order with one bulk-add event. The
 * caller's list is kept by reference, so undo restores whatever that list holds at the time.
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

public class BulkRemoveTreeGraphMetadataCommand extends Command
{
    private List<GraphMetadata> newMetadatas;

    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;

    private EventBus bus;

    public BulkRemoveTreeGraphMetadataCommand(IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus, List<GraphMetadata> metadatas)
    {
        this.metadataAccessor = metadataAccessor;
        this.bus = bus;
        this.newMetadatas = metadatas;
    }

    public void execute()
    {
        for (GraphMetadata newMetadata : newMetadatas)
        {
            getMetadataAcessor().removeMetadata(newMetadata);
        }
        // A single event covers every removed graph; the bus must not be null.
        bus.fireEvent(new BulkRemoveMetadataGraphEvent(newMetadatas));
    }

    protected IMetadataAccessor<IMappingFormatProperties> getMetadataAcessor()
    {
        return metadataAccessor;
    }

    public void undo()
    {
        // Graphs are re-added in the same list order that execute removed them in, and one
        // bulk-add event follows.
        for (GraphMetadata newMetadata : newMetadatas)
        {
            getMetadataAcessor().addMetadata(newMetadata);
        }
        bus.fireEvent(new BulkAddMetadataGraphEvent(newMetadatas));
    }
}
