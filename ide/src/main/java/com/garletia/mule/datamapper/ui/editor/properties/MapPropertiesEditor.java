/*
 * Abstract base for the Map format editors; refreshType shows the format's label as the type,
 * wrapped in List<...> when the root node is a one-dimensional collection.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.graph.impl.IMapFormatProperties;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.wizard.MapMetadataPropertiesPanel;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class MapPropertiesEditor<T extends IMapFormatProperties> extends AbstractPropertiesEditor<T> {

    protected MapMetadataPropertiesPanel metadataPanel;

    public MapPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
        super(parent, style, flow, bus);
    }

    protected void refreshType() {
        List<GraphMetadata> graphMetadata = this.getMetadataAccessor().getGraphMetadata();
        String type = this.getMetadataAccessor().getFormat().getLabel();
        // Only the first root node in the list is checked, because of the break; with no root node
        // or an empty list the plain label is shown. Example: label Map over a
        // SINGLE_DIMENSIONAL_COLLECTION root gives List<Map>.
        for (GraphMetadata metadata : graphMetadata) {
            if (TreeMetadataUtils.isRootNode(metadata)) {
                if (TreeMetadataUtils.getDataStructure(metadata) == DataStructure.SINGLE_DIMENSIONAL_COLLECTION) {
                    type = "List<" + type + ">";
                }
                break;
            }
        }
        this.getType().setText(type);
    }

}
