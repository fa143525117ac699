/*
 * A JFace action that turns the root metadata from a single object into a single-dimensional
 * collection, the inverse of UnWrapIntoCollectionAction. Both the constructor and run look only at
 * the first metadata that TreeMetadataUtils reports as a root node. The constructor enables the
 * action only when that root is an OBJECT. run executes a ChangeMetadataDataStructureCommand to
 * SINGLE_DIMENSIONAL_COLLECTION on the GEF command stack, so the change can be undone.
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

public class WrapIntoCollectionAction extends Action {

    private IMetadataAccessor<IMappingFormatProperties> metadataAccessor;
    private CommandStack stack;
    private EventBus bus;

    public WrapIntoCollectionAction(IMetadataAccessor<IMappingFormatProperties> metadataAccessor, CommandStack stack,
            EventBus bus) {
        this.metadataAccessor = metadataAccessor;
        this.stack = stack;
        this.bus = bus;

        setText("Change from Element to of Collection<Element>");
        setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));

        // Enablement is decided once, when the action is built, and is not refreshed if the
        // structure changes later; with no root node, the enabled state is left as it was.
        List<GraphMetadata> graphMetadata = metadataAccessor.getGraphMetadata();
        for (GraphMetadata metadata : graphMetadata) {
            if (!TreeMetadataUtils.isRootNode(metadata)) {
                continue;
            }
            if (TreeMetadataUtils.getDataStructure(metadata) == DataStructure.OBJECT) {
                this.setEnabled(true);
            } else {
                this.setEnabled(false);
            }
            // Stops at the first root node, so any other root nodes never influence the result.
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
            // Checked again here because the structure may have changed since construction; if it
            // is no longer OBJECT, nothing is executed.
            if (TreeMetadataUtils.getDataStructure(metadata) == DataStructure.OBJECT) {
                stack.execute(new ChangeMetadataDataStructureCommand(DataStructure.SINGLE_DIMENSIONAL_COLLECTION,
                        metadata, bus));
            }
            break;
        }
    }

}
