/*
 * Keeps the output tree's input in step with the open flow. Almost every bus event (output
 * arguments, fields, graph metadata, association selection, flow opening) ends in refresh. Refresh
 * rebuilds the roots as the output graph nodes followed by one extra root holding the output
 * arguments. It then expands either around the selected mapping's output graph or three levels
 * everywhere. Shared state is the open flow, cleared on close, plus the selected mapping, the node
 * builder and the last-built arguments root. Refresh reads all of these, and refresh does nothing
 * while no flow is open.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IAddOutputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IBulkAddGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IBulkRemoveGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IClosedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditedGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveOutputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataTreeNodeProvider {

	private EventBus bus;
	private TreeViewer treeViewer;
	private IMetadataAssociation currentMapping;
	private IDataMapperFlow dmflow;
	private MetadataTreeNodeBuilder treeBuilder;
	/**
	 * Replaced on every refresh; kept so refresh can expand the arguments root it just built.
	 */
	private MetadataTreeNode outputArgumentsNode;

	public OutputMetadataTreeNodeProvider(final EventBus bus, TreeViewer treeViewer) {
		this.bus = bus;
		this.setTreeViewer(treeViewer);
		this.treeBuilder = new MetadataTreeNodeBuilder();
		// Listeners are registered from the constructor, so creating the provider is enough to
		// wire it to the bus.
		registerListeners();
	}

	private void registerListeners() {
		// Argument and graph add/remove events use UI-thread registration; the field and graph
		// edit events use plain registration with an extra Integer.MAX_VALUE argument.
		bus.registerUIThreadListener(DataMapperEventTypes.ON_OUTPUT_ARGUMENT_ADDED, new IAddOutputArgumentListener() {

			@Override
			public void addOutputArgument(OutputArgument outputArgument) {
				refresh();
			}
		});

		bus.registerUIThreadListener(DataMapperEventTypes.ON_OUTPUT_ARGUMENT_REMOVED, new IRemoveOutputArgumentListener() {

			@Override
			public void removeOutputArgument(OutputArgument outputArgument) {
				refresh();
			}
		});

		bus.registerUIThreadListener(DataMapperEventTypes.ON_CLOSED_DATAMAPPER_FLOW, new IClosedDataMapperFlowListener() {

			@Override
			public void onBeforeClosingDataMapperFlow() {
			}

			@Override
			public void onClosedDataMapperFlow() {
				// After closing, refresh becomes a no-op until another flow opens, so the last
				// input stays in the viewer.
				dmflow = null;
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_ADDED, new IAddMetadataFieldListener() {

			@Override
			public void addMetadataField(FieldMetadata field) {
				refresh();
			}
		}, Integer.MAX_VALUE);

		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_EDITED, new IEditMetadataFieldListener() {

			@Override
			public void editMetadataField(FieldMetadata fieldMetadata, String oldField, IMetadataType oldType) {
				refresh();
			}
		}, Integer.MAX_VALUE);

		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_REMOVED, new IRemoveMetadataFieldListener() {

			@Override
			public void removeMetadataField(FieldMetadata field) {
				refresh();
			}
		}, Integer.MAX_VALUE);
		bus.registerUIThreadListener(DataMapperEventTypes.ON_METADATA_ADDED, new IAddGraphMetadataListener() {

			@Override
			public void addGraphMetadata(GraphMetadata field) {
				refresh();
			}
		});

		bus.registerUIThreadListener(DataMapperEventTypes.ON_BULK_METADATA_ADDED, new IBulkAddGraphMetadataListener() {

			@Override
			public void bulkAddGraphMetadata(List<GraphMetadata> fields) {
				refresh();
			}
		});

		bus.registerUIThreadListener(DataMapperEventTypes.ON_BULK_METADATA_REMOVED, new IBulkRemoveGraphMetadataListener() {

			@Override
			public void bulkRemoveGraphMetadata(List<GraphMetadata> field) {
				refresh();
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_METADATA_EDITED, new IEditedGraphMetadataListener() {

			@Override
			public void editedGraphMetadata(GraphMetadata field) {
				refresh();
			}
		}, Integer.MAX_VALUE);

		bus.registerUIThreadListener(DataMapperEventTypes.ON_METADATA_REMOVED, new IRemoveGraphMetadataListener() {

			@Override
			public void removeGraphMetadata(GraphMetadata field) {
				refresh();
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {

			@Override
			public void onAssociationUnselected(IMetadataAssociation deselectedMapping) {
				// Clearing the mapping makes refresh fall back to expanding the whole tree three
				// levels.
				setCurrentMapping(null);
				refresh();
			}

			@Override
			public void onAssociationSelected(IMetadataAssociation selectedMapping) {
				setCurrentMapping(selectedMapping);
				refresh();
				// Looked up after refresh so the node comes from the tree just rebuilt; setting
				// the selection also fires the viewer's selection listeners, such as the
				// target-element event in the tree editor.
				MetadataTreeNode nodeForMetadataGraph = treeBuilder.getNodeForMetadataGraph(getMetadata());
				if (nodeForMetadataGraph != null) {
					getTreeViewer().setSelection(new StructuredSelection(nodeForMetadataGraph));
				}
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				// Every later refresh reads this flow.
				dmflow = flow;
				refresh();
			}
		});
	}

	private void refresh() {
		if (dmflow != null) {
			// The whole input is replaced each time, so expansion is lost and reapplied below.
			getTreeViewer().setInput(getTreeOutputNodes(dmflow));
			GraphMetadata metadata = getMetadata();
			if (metadata != null) {
				// Expands three levels under the selected mapping's output graph node, then one
				// level of the arguments root so each argument is visible.
				getTreeViewer().expandToLevel(treeBuilder.getNodeForMetadataGraph(metadata), 3);
				getTreeViewer().expandToLevel(outputArgumentsNode, 1);
			} else {
				getTreeViewer().expandToLevel(3);
			}
		}
	}

	protected GraphMetadata getMetadata() {
		// Null when no mapping is selected, which selects the three-level fallback in refresh.
		return currentMapping != null ? currentMapping.getOutput() : null;
	}

	private TreeNode[] getTreeOutputNodes(IDataMapperFlow dataMapperFlow) {
		IMetadataAccessor<IMappingFormatProperties> outputMetadata = dataMapperFlow.getOutputMetadata();
		// The builder's list is appended to below, so it must be modifiable.
		List<TreeNode> metadataNodes = treeBuilder.createTreeMetadataAsList(outputMetadata.getGraphMetadata());
		// This local shadows the field, but both refer to the same node because
		// createOutputArgumentNode also assigns the field.
		MetadataTreeNode outputArgumentsNode = createOutputArgumentNode(dataMapperFlow);
		metadataNodes.add(outputArgumentsNode);
		return metadataNodes.toArray(new TreeNode[metadataNodes.size()]);
	}

	private MetadataTreeNode createOutputArgumentNode(IDataMapperFlow dataMapperFlow) {
		IOutputArgumentsAccessor outputArgumentAccessor = dataMapperFlow.getOutputArgumentAccessor();
		// The accessor itself is the root's value; for example two arguments give a root with two
		// children, each pointing back to it as parent.
		this.outputArgumentsNode = new MetadataTreeNode(outputArgumentAccessor);
		List<OutputArgument> arguments = outputArgumentAccessor.getArguments();
		List<TreeNode> argumentsNodes = new ArrayList<TreeNode>();
		for (OutputArgument outputArgument : arguments) {
			MetadataTreeNode argumentNode = new MetadataTreeNode(outputArgument);
			argumentNode.setParent(outputArgumentsNode);
			argumentsNodes.add(argumentNode);
		}
		outputArgumentsNode.setChildren(argumentsNodes.toArray(new TreeNode[argumentsNodes.size()]));
		return outputArgumentsNode;
	}

	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}

	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}

	public void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}
}
