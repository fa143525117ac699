/*
 * A JFace action that turns the root metadata from a single-dimensional collection back into a
 * single object. Both the constructor and run look only at the first metadata that
 * TreeMetadataUtils reports as a root node. The constructor sets enablement from that root's
 * current data structure. run executes a ChangeMetadataDataStructureCommand to OBJECT on the GEF
 * command stack, so the change can be undone.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.ChangeMetadataDataStructureCommand;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class UnWrapIntoCollectionAction extends Action {

    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;
    private CommandStack stack;
    private EventBus bus;

    public UnWrapIntoCollectionAction(IMetadataAccessor<IMappingFormatProperties> metadataAccessor, CommandStack stack,
            EventBus bus) {
        this.metadataAccessor = metadataAccessor;
        this.stack = stack;
        this.bus = bus;

        setText("Change from Collection<Element> to Element");
        setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));

        // Enablement is computed once, here, and is not refreshed if the structure changes later;
        // if no root node exists, the enabled state is left untouched.
        List<GraphMetadata> graphMetadata = metadataAccessor.getGraphMetadata();
        for (GraphMetadata metadata : graphMetadata) {
            if (!TreeMetadataUtils.isRootNode(metadata)) {
                continue;
            }
            if (TreeMetadataUtils.getDataStructure(metadata) == DataStructure.SINGLE_DIMENSIONAL_COLLECTION) {
                this.setEnabled(true);
            } else {
                this.setEnabled(false);
            }
            // Only the first root node counts; any later root nodes are ignored.
            break;
        }
    }

    @Override
    public void run() {
        List<GraphMetadata> graphMetadata = metadataAccessor.getGraphMetadata();
        for (GraphMetadata metadata : graphMetadata) {
            if (!TreeMetadataUtils.isRootNode(metadata)) {
                continue;
            }
            // Rechecked at run time, so no command is executed if the root is no longer a
            // collection.
            if (TreeMetadataUtils.getDataStructure(metadata) == DataStructure.SINGLE_DIMENSIONAL_COLLECTION) {
                stack.execute(new ChangeMetadataDataStructureCommand(DataStructure.OBJECT, metadata, bus));
            }
            break;
        }
    }

}
