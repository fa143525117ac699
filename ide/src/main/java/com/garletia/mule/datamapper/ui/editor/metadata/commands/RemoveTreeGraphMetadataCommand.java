/*
 * Removes a whole graph metadata object from a flow's input or output side through a metadata
 * accessor, and adds it back on undo. Execute and undo both reach the accessor through
 * getMetadataAccessor, then fire a remove or add graph event for the same metadata on the bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveTreeGraphMetadataCommand extends Command {

    private GraphMetadata toDelete;
    private final EventBus bus;
    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;

    /**
     * When isInput is true, the flow's input metadata accessor is chosen; when it is false, the
     * output accessor is chosen.
     */
    public RemoveTreeGraphMetadataCommand(GraphMetadata toDelete, IDataMapperFlow flow, boolean isInput, EventBus bus) {
        this.toDelete = toDelete;
        this.metadataAccessor = isInput ? flow.getInputMetadata() : flow.getOutputMetadata();
        this.bus = bus;
    }

    /**
     * Takes the accessor directly, for callers that already hold one rather than a flow.
     */
    public RemoveTreeGraphMetadataCommand(GraphMetadata toDelete, IMetadataAccessor<IMappingFormatProperties> metadataAccessor,
            EventBus bus) {
        this.toDelete = toDelete;
        this.bus = bus;
        this.metadataAccessor = metadataAccessor;
    }

    @Override
    public void execute() {
        getMetadataAccessor().removeMetadata(toDelete);
        bus.fireEvent(new RemoveMetadataGraphEvent(toDelete));
    }

    @Override
    public void undo() {
        getMetadataAccessor().addMetadata(toDelete);
        bus.fireEvent(new AddMetadataGraphEvent(toDelete));
    }

    /**
     * Returns the accessor fixed at construction, which both execute and undo use.
     */
    public IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
        return metadataAccessor;
    }
}
