/*
 * Undoable command that registers a graph metadata with a metadata accessor and announces it on
 * the event bus. The first constructor builds a new empty graph from a factory, names it after the
 * normalized local part of a qualified name, and stores its source path under the parent path. The
 * second constructor wraps an existing graph as it is. execute marks the graph as a
 * single-dimensional collection, then adds it; undo removes it. Both fire events, so they need a
 * non-null bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataGraphEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ITreeMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import javax.xml.namespace.QName;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddTreeGraphMetadataCommand extends Command
{
    private GraphMetadata newMetadata;

    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;

    private EventBus bus;

    public AddTreeGraphMetadataCommand(QName name, GraphMetadata parentMetadata, XPath parentXPath, ITreeMetadataFactory factory, IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus)
    {
        this.metadataAccessor = metadataAccessor;
        final String localName = StringUtils.normalizeName(name.getLocalPart());
        this.bus = bus;
        final XPath xpath = new XPath(parentXPath, name, name.getPrefix());
        this.newMetadata = factory.createEmptyMetadata(parentMetadata);
        this.newMetadata.setName(localName);
        // __sourcePath is the property CloverMetadataCapabilityType.XPATH reads, which lets the
        // tree builder place this graph as a child of parentXPath.
        this.newMetadata.setPropertyValue("__sourcePath", new ExString(xpath.toString()));
    }

    public AddTreeGraphMetadataCommand(GraphMetadata newMetadata, IMetadataAccessor<IMappingFormatProperties> metadataAccessor, EventBus bus)
    {
        this.metadataAccessor = metadataAccessor;
        this.bus = bus;
        this.newMetadata = newMetadata;
    }

    public GraphMetadata getNewMetadata()
    {
        return newMetadata;
    }

    public void execute()
    {
        // This is applied on every execute, including for graphs passed to the second constructor,
        // and undo leaves it in place.
        TreeMetadataUtils.setDataStructure(newMetadata, DataStructure.SINGLE_DIMENSIONAL_COLLECTION);
        getMetadataAcessor().addMetadata(newMetadata);
        bus.fireEvent(new AddMetadataGraphEvent(getNewMetadata()));
    }

    protected IMetadataAccessor<IMappingFormatProperties> getMetadataAcessor()
    {
        return metadataAccessor;
    }

    public void undo()
    {
        // Removal goes through the same accessor that execute added to, so the command must keep
        // the accessor it was built with.
        getMetadataAcessor().removeMetadata(getNewMetadata());
        bus.fireEvent(new RemoveMetadataGraphEvent(getNewMetadata()));
    }
}
