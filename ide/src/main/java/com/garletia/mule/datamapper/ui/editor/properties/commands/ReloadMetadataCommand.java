/*
 * Replaces a mapping flow's metadata list with a new one as an undoable editor command, carrying
 * over what still matches. The constructor snapshots the current metadata and mappings. Execute
 * pairs old and new elements whose metadata XPath expressions are equal and gives each matched new
 * element the old id. It then moves rules from old to new, swaps the lists, and either retargets
 * the existing mappings or rebuilds default ones. Finally it announces the first remaining mapping
 * on the event bus, and undo restores both snapshots.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.IMappingAccessors;
import com.garletia.mule.datamapper.ui.editor.event.MetadataAssociationSelectedEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataAccesorSelector;
import com.garletia.mule.datamapper.ui.graph.DefaultMappingBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ReloadMetadataCommand extends Command {

    protected final List<GraphMetadata> newMetadata;
    /**
     * Copy of the accessor's metadata taken at construction, so execute and undo work from the
     * state when the command was built, not when it runs.
     */
    protected final List<GraphMetadata> oldMetadata;
    private final IMetadataAccessor<IMappingFormatProperties> metadataAccessor;
    private final IDataMapperFlow mappingFlow;
    private final EventBus bus;
    /**
     * Snapshot of the flow's mappings at construction; its first entry also supplies the script
     * type when default mappings are generated.
     */
    private final List<IMetadataAssociation> oldMappings;
    /**
     * Maps an old id to the new element that took over that id; filled by changeIdReferences, and
     * whether it is empty decides how mappings are resolved.
     */
    protected final Map<String, GraphMetadata> equivalents;
    private IMappingAccessors mappingAccessors;

    public ReloadMetadataCommand(List<GraphMetadata> newMetadata, IDataMapperFlow mappingFlow, IMetadataAccesorSelector accessorSelector, EventBus bus) {
        this.mappingFlow = mappingFlow;
        this.newMetadata = newMetadata;
        this.metadataAccessor = accessorSelector.getMetadataAccesor(mappingFlow);
        oldMetadata = new ArrayList<GraphMetadata>(metadataAccessor.getGraphMetadata());
        this.bus = bus;
        equivalents = new HashMap<String, GraphMetadata>();
        oldMappings = new ArrayList<IMetadataAssociation>(mappingFlow.getMappings());
        mappingAccessors = accessorSelector.getMappingAccessors();
    }

    @Override
    public void execute() {
        // Must run first: the equivalents it fills drive rule migration, the removal flag and
        // mapping resolution below.
        changeIdReferences();
        for (GraphMetadata oldMetadataElement : oldMetadata) {
            //Migrate nested structures
            boolean hasNewEquivalent = equivalents.containsKey(oldMetadataElement.getId());
            if (hasNewEquivalent) {
                GraphMetadata newMetadata = equivalents.get(oldMetadataElement.getId());
                // Rules held by the old element are added onto its replacement, so they are kept
                // after the reload.
                List<FieldMetadata> rules = TreeMetadataUtils.getRules(oldMetadataElement);
                TreeMetadataUtils.addFields(newMetadata, rules);
            }

            //Remove old ones
            metadataAccessor.removeMetadata(oldMetadataElement, !hasNewEquivalent);
        }
        for (GraphMetadata newMetadataElement : newMetadata) {
            metadataAccessor.addMetadata(newMetadataElement);
        }
        solveMappings();
        notifyChanges();
    }

    @Override
    public void undo() {
        // Rebuilds from the construction-time snapshots instead of reversing each step; mapping
        // definitions are regenerated once the old mappings are back.
        metadataAccessor.clearMetadata();
        for (GraphMetadata graphMetadata : oldMetadata) {
            metadataAccessor.addMetadata(graphMetadata);
        }
        clearMappings();
        for (IMetadataAssociation iMetadataAssociation : oldMappings) {
            mappingFlow.addMapping(iMetadataAssociation);
        }
        mappingFlow.generateMappingDefinitions();
        notifyChanges();
    }

    /**
     * Pairs each old element with the first new element whose XPath expression is equal. For
     * example, old id "a" and new id "x" both at /root/item gives the new element id "a", records
     * x to a, and stores a to that element in equivalents. The second loop then changes any new
     * element whose parent id is "x" to parent "a", keeping the new tree consistent with the
     * reused ids. Unmatched elements keep their own ids.
     */
    protected void changeIdReferences() {
        Map<String, String> newOldMetadataIdRelation = new HashMap<String, String>();
        for (GraphMetadata oldMetadataElement : oldMetadata) {
            String path = TreeMetadataUtils.getMetadataXPath(oldMetadataElement).getExpression();
            for (GraphMetadata newMetadataElement : newMetadata) {
                if (TreeMetadataUtils.getMetadataXPath(newMetadataElement).getExpression().equals(path)) {
                    newOldMetadataIdRelation.put(newMetadataElement.getId(), oldMetadataElement.getId());
                    newMetadataElement.setId(oldMetadataElement.getId());
                    equivalents.put(oldMetadataElement.getId(), newMetadataElement);
                    break;
                }
            }
        }
        for (GraphMetadata newMetadataElement : newMetadata) {
            String parentId = TreeMetadataUtils.getParentId(newMetadataElement);
            if (parentId != null && newOldMetadataIdRelation.containsKey(parentId)) {
                TreeMetadataUtils.setParentId(newMetadataElement, newOldMetadataIdRelation.get(parentId));
            }
        }
    }

    private void solveMappings() {
        // With no matched element the old mappings cannot be retargeted, so defaults are generated
        // instead.
        boolean noEquivalents = equivalents.isEmpty();
        if (noEquivalents) {
            generateDefaultMapping();
        } else {
            reloadMappings();
        }

    }

    private void generateDefaultMapping() {
        clearMappings();
        // Without old mappings there is no script type to reuse, so nothing is generated and the
        // flow is left with no mappings; this check also keeps getScriptType from reading an empty
        // list.
        if (!oldMappings.isEmpty()) {
            getMappingBuilder().generateMappings(getScriptType());
        }
    }

    /**
     * Creates a fresh builder over the flow on each call; being protected, it can be overridden.
     */
    protected DefaultMappingBuilder getMappingBuilder() {
        return new DefaultMappingBuilder(mappingFlow);
    }

    private ScriptType getScriptType() {
        return oldMappings.get(0).getScript().getType();
    }

    /**
     * Mappings whose metadata id has no equivalent are removed from the flow; the rest are pointed
     * at the new element now holding that id.
     */
    private void reloadMappings() {
        for (IMetadataAssociation mapping : oldMappings) {
            GraphMetadata nodeElement = mappingAccessors.getMetadata(mapping);
            if (!equivalents.containsKey(nodeElement.getId())) {
                mappingFlow.removeMapping(mapping);
            } else {
                mappingAccessors.setMetadata(mapping, equivalents.get(nodeElement.getId()));
            }
        }
    }

    /**
     * Selects the first mapping of the flow, or fires an event with null and false when the flow
     * has none.
     */
    private void notifyChanges() {
        List<IMetadataAssociation> selectedMapping = mappingFlow.getMappings();
        if (!selectedMapping.isEmpty()) {
            bus.fireEvent(new MetadataAssociationSelectedEvent(selectedMapping.get(0), true));
        } else {
            bus.fireEvent(new MetadataAssociationSelectedEvent(null, false));
        }
    }

    private void clearMappings() {
        mappingFlow.clearMappings();
    }
}
