/*
 * Keeps the input tree of the data mapper editor in step with the model by listening on an event
 * bus and rebuilding the tree viewer's input. Nearly every event calls refreshAll, which does
 * nothing until an open-flow event has stored the flow. After that, it sets the viewer input to a
 * list of top-level nodes in this order: the input graph metadata, input arguments once they are
 * loaded, rules when a mapping is selected and the format supports trees, then lookup tables. The
 * selected association, the flow, the argument accessor and the last built argument, rule and
 * lookup nodes are state shared by the listeners, the node builders and the expansion step. A
 * lookup table added while other tables exist, or removed while some remain, is changed in the
 * viewer in place rather than by a full rebuild.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddMetadataRuleListener;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IBulkAddGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IBulkRemoveGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IClosedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataRuleListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditedGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveMetadataRuleListener;
import com.garletia.mule.datamapper.ui.editor.metadata.ArgumentTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTablesAccessor;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.XPathRuleTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Each instance registers all of its listeners in the constructor, so it reacts to bus events from
 * construction on.
 */
public class InputMetadataTreeNodeProvider {

    /**
     * Expansion depth: the selected mapping's input graph node opens this many levels, and with no
     * selection the whole tree opens to this depth.
     */
    public static final int MAX_METADATA_LEVELS = 3;

    /**
     * Source of every model event handled below; set once in the constructor.
     */
    private EventBus bus;

    /**
     * Null until ON_INPUT_ARGUMENTS_LOADED arrives, and null again after the flow is closed; while
     * null, no arguments node is built.
     */
    private IInputArgumentsAccessor argumentAccessor;
    private TreeViewer treeViewer;

    /**
     * Selected association or null; it decides which input graph is expanded and selected, and
     * whether a rules node is built.
     */
    private IMetadataAssociation currentMapping;
    /**
     * Open flow; refreshAll does nothing while this is null, which is the case before the open
     * event and after the close event.
     */
    private IDataMapperFlow dmflow;
    /**
     * Built once and reused, so getNodeForMetadataGraph is asked of the same builder that produced
     * the current tree.
     */
    private MetadataTreeNodeBuilder treeBuilder;
    /**
     * Node references kept from the last build so refreshAll can expand them; each one is replaced
     * only when its helper runs, so a skipped helper leaves the previous node here.
     */
    private TreeNode rulesNode;
    private TreeNode argumentsTreeNode;
    private TreeNode lookupTableTreeNodes;

    /**
     * Registration comes last, so the bus, viewer and builder are all assigned before any listener
     * can run.
     */
    public InputMetadataTreeNodeProvider(EventBus bus, TreeViewer treeViewer) {
        this.bus = bus;
        this.setTreeViewer(treeViewer);
        this.treeBuilder = new MetadataTreeNodeBuilder();

        registerListeners();
    }

    private void registerListeners() {

        // Adding, removing and editing rules all rebuild the whole tree, because the rules node is
        // built from the selected mapping's current rules.
        bus.registerListener(DataMapperEventTypes.ON_RULE_ADDED, new IAddMetadataRuleListener() {

            @Override
            public void addMetadataRule(IMetadataRule rule) {
                refreshAll();
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_RULE_REMOVED, new IRemoveMetadataRuleListener() {

            @Override
            public void removeMetadataRule(IMetadataRule rule) {
                refreshAll();
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_RULE_EDITED, new IEditMetadataRuleListener() {

            @Override
            public void editMetadataRule(IMetadataRule rule,
                                         String oldName, IMetadataType oldType, String oldPath) {
                refreshAll();
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_LOOKUP_ADDED, new IAddLookupTableListener() {

            @Override
            public void addILookupTable(ILookupTable lookup) {
                // When more than one table exists after the add, only the new table's node is
                // added, under a root node built from the flow's tables, and opened to all levels
                // (-1). When this is the only table, the full tree is rebuilt instead.
                if (dmflow.getLookupTables().size() > 1) {
                    MetadataTreeNode newNode = LookupTableTreeNodeBuilder.createLookupTreeNode(lookup);
                    getTreeViewer().add(
                        LookupTableTreeNodeBuilder
                            .createRootNode(new LookupTablesAccessor(dmflow)), newNode);
                    getTreeViewer().expandToLevel(newNode, -1);

                } else {
                    refreshAll();
                }

            }
        });

        bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED, new IInputArgumentListener() {

            @Override
            public void onInputArgumentLoaded(IInputArgumentsAccessor arguments) {
                // Only stores the accessor; the arguments node appears at the next refresh.
                argumentAccessor = arguments;
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_CLOSED_DATAMAPPER_FLOW, new IClosedDataMapperFlowListener() {

            @Override
            public void onClosedDataMapperFlow() {
                // Clearing the flow makes later refreshAll calls do nothing until another flow is
                // opened; currentMapping is not cleared here.
                argumentAccessor = null;
                dmflow = null;
            }

            @Override
            public void onBeforeClosingDataMapperFlow() {
            }
        });

        // Editing, adding and removing fields all rebuild the tree from the flow's input graph
        // metadata.
        bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_EDITED, new IEditMetadataFieldListener() {

            @Override
            public void editMetadataField(FieldMetadata field,
                                          String oldName,
                                          IMetadataType oldType) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_ADDED, new IAddMetadataFieldListener() {

            @Override
            public void addMetadataField(FieldMetadata field) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        // Graph metadata events, single and bulk, are registered through registerUIThreadListener,
        // and each of them rebuilds the tree.
        bus.registerUIThreadListener(DataMapperEventTypes.ON_METADATA_ADDED, new IAddGraphMetadataListener() {

            @Override
            public void addGraphMetadata(GraphMetadata field) {
                refreshAll();
            }
        });

        bus.registerUIThreadListener(DataMapperEventTypes.ON_METADATA_REMOVED, new IRemoveGraphMetadataListener() {

            @Override
            public void removeGraphMetadata(GraphMetadata field) {
                refreshAll();
            }
        });

        bus.registerUIThreadListener(DataMapperEventTypes.ON_BULK_METADATA_ADDED, new IBulkAddGraphMetadataListener() {

            @Override
            public void bulkAddGraphMetadata(List<GraphMetadata> metadatas) {
                refreshAll();
            }
        });

        bus.registerUIThreadListener(DataMapperEventTypes.ON_BULK_METADATA_REMOVED, new IBulkRemoveGraphMetadataListener() {

            @Override
            public void bulkRemoveGraphMetadata(List<GraphMetadata> metadatas) {
                refreshAll();
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_REMOVED, new IRemoveMetadataFieldListener() {

            @Override
            public void removeMetadataField(FieldMetadata field) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        // Removing or adding an input argument rebuilds the arguments node from whatever accessor
        // is stored at that moment.
        bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_REMOVED, new IRemoveInputArgumentListener() {

            @Override
            public void removeInputArgument(InputArgument inputArgument) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        bus.registerListener(DataMapperEventTypes.ON_METADATA_EDITED, new IEditedGraphMetadataListener() {

            @Override
            public void editedGraphMetadata(GraphMetadata field) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_ADDED, new IAddInputArgumentListener() {

            @Override
            public void addInputArgument(InputArgument inputArgument) {
                refreshAll();
            }
        }, Integer.MAX_VALUE);

        bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {

            @Override
            public void onAssociationSelected(IMetadataAssociation mapping) {
                // The mapping must be stored before refreshAll, which reads it to pick the graph
                // to expand and to decide whether to build the rules node.
                setCurrentMapping(mapping);
                refreshAll();

                // After the rebuild, the node for the mapping's input graph is looked up in the
                // builder and selected; if no node is found, the selection is left as it was.
                MetadataTreeNode nodeForMetadataGraph = treeBuilder.getNodeForMetadataGraph(getMetadata());

                if (nodeForMetadataGraph != null) {
                    getTreeViewer().setSelection(new StructuredSelection(nodeForMetadataGraph));
                }

            }

            @Override
            public void onAssociationUnselected(IMetadataAssociation mapping) {
                // With the mapping cleared, the next refresh skips the rules node and expands the
                // whole tree to MAX_METADATA_LEVELS instead of one graph.
                setCurrentMapping(null);
                refreshAll();
            }
        });

        bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

            @Override
            public void onOpenDataMapperFlow(IDataMapperFlow flow) {
                // Stores the flow before refreshing, since refreshAll ignores calls while the flow
                // is null.
                dmflow = flow;
                refreshAll();

            }
        });

        // Editing a table rebuilds the whole tree rather than patching the single lookup node.
        bus.registerListener(DataMapperEventTypes.ON_LOOKUP_EDITED, new IEditLookupTableListener() {

            @Override
            public void editLookupTable(ILookupTable lookupTable) {
                refreshAll();

            }
        });

        bus.registerListener(DataMapperEventTypes.ON_LOOKUP_REMOVED, new IRemoveLookupTableListener() {

            @Override
            public void removeLookupTable(ILookupTable lookup) {
                // While tables remain, only the removed table's node is taken out of the viewer,
                // using a node freshly built from the removed table; when none remain, the tree is
                // rebuilt.
                if (!dmflow.getLookupTables().isEmpty()) {
                    getTreeViewer().remove(LookupTableTreeNodeBuilder.createLookupTreeNode(lookup));
                } else {
                    refreshAll();
                }

            }
        });
    }

    /**
     * Rebuilds the viewer input from the open flow and re-expands it. With a selected mapping, its
     * input graph node opens MAX_METADATA_LEVELS deep, and the argument, rule and lookup nodes
     * last stored by the helpers open fully. With none, the whole tree opens three levels.
     */
    private void refreshAll() {
        if (dmflow != null) {
            // setInput replaces all top-level nodes; building them also assigns the node fields
            // that the expansion below relies on, so this must run first.
            getTreeViewer().setInput(getTreeInputNodes(dmflow));
            GraphMetadata metadata = getMetadata();
            if (metadata != null) {
                getTreeViewer().expandToLevel(treeBuilder.getNodeForMetadataGraph(metadata),
                    MAX_METADATA_LEVELS);
                getTreeViewer().expandToLevel(argumentsTreeNode, TreeViewer.ALL_LEVELS);
                getTreeViewer().expandToLevel(rulesNode, TreeViewer.ALL_LEVELS);
                getTreeViewer().expandToLevel(lookupTableTreeNodes, TreeViewer.ALL_LEVELS);
            } else {
                getTreeViewer().expandToLevel(MAX_METADATA_LEVELS);
            }
        }
    }

    /**
     * Returns the input metadata for the selected mapping if not null, null otherwise.
     * 
     * @return the metadata
     */
    protected GraphMetadata getMetadata() {
        return currentMapping != null ? currentMapping.getInput() : null;
    }

    /**
     * Return nested tree nodes for the metadata tree.
     * 
     * @param dataMapperFlow
     * @return the metadata tree for the input metadata.
     */
    private TreeNode[] getTreeInputNodes(IDataMapperFlow dataMapperFlow) {

        // The helpers below append to the list returned by the builder, so that list must be
        // mutable.
        List<TreeNode> metadataNodes = addMetadataNodes(dataMapperFlow);

        if (argumentAccessor != null) {
        	addInputArgumentNodes(metadataNodes);
        }

        // The format is read from the dmflow field rather than from the parameter; the only caller
        // passes that field, so both refer to the same flow.
        IMappingFormat format = dmflow.getInputMetadata().getFormat();

        // Rules are added only when a mapping is selected and the input format's factory reports
        // tree-format support; the null check comes first, so the support lookup is skipped when
        // nothing is selected.
        if ((getCurrentMapping() != null) && format.getFactory().createMappingFormatSupports().supportTreeFormat()) {
        	addRuleNodes(metadataNodes);        	
        }
        
        // Lookup nodes always come last and are added even when the flow has no tables.
        addLookupNodes(dataMapperFlow, metadataNodes);

        return metadataNodes.toArray(new TreeNode[metadataNodes.size()]);
    }

	/**
	 * Builds the input graph nodes with the shared builder, the same one later asked for a graph's
	 * node on selection.
	 */
	protected List<TreeNode> addMetadataNodes(IDataMapperFlow dataMapperFlow) {
		return treeBuilder.createTreeMetadataAsList(dataMapperFlow.getInputMetadata().getGraphMetadata());
	}

	/**
	 * Replaces argumentsTreeNode with a node built from the loaded accessor; callers must first
	 * check that the accessor is not null.
	 */
	protected void addInputArgumentNodes(List<TreeNode> metadataNodes) {
		argumentsTreeNode = ArgumentTreeNodeBuilder
		    .createArgumentsTreeNode(argumentAccessor);

		metadataNodes.add(argumentsTreeNode);
	}

	/**
	 * Builds the rules node from the selected mapping; it is called only when a mapping is
	 * selected.
	 */
	protected void addRuleNodes(List<TreeNode> metadataNodes) {
		rulesNode = XPathRuleTreeNodeBuilder
		    .createRulesTreeNode(getCurrentMapping());
		metadataNodes
		    .add(rulesNode);
	}

	/**
	 * Builds the lookup section from a new accessor over the flow and records it so refreshAll can
	 * expand it.
	 */
	protected void addLookupNodes(IDataMapperFlow dataMapperFlow,
			List<TreeNode> metadataNodes) {
		lookupTableTreeNodes = LookupTableTreeNodeBuilder
		    .createLookupTableTreeNodes(new LookupTablesAccessor(dataMapperFlow));

		metadataNodes.add(lookupTableTreeNodes);
	}

    /**
     * Only stores the value; the tree changes at the next refresh, which the selection listener
     * triggers itself.
     */
    public void setCurrentMapping(IMetadataAssociation currentMapping) {
        this.currentMapping = currentMapping;
    }

    public IMetadataAssociation getCurrentMapping() {
        return currentMapping;
    }

    /**
     * Every listener reads the viewer through this field; replacing it does not move the current
     * input to the new viewer.
     */
    public void setTreeViewer(TreeViewer treeViewer) {
        this.treeViewer = treeViewer;
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

}
