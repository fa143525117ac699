/*
 * Steps through the output-metadata nodes of the open flow that no mapping targets, selecting one
 * per run in a tree viewer and wrapping around at the end. The flow comes from open-flow events.
 * Each association-selected event rebuilds the unassigned list through refreshAssignment, and an
 * unselect event disables the action. The tree viewer is set separately through setTreeViewer and
 * must be present before run.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public final class FindNotAssignedGraphMetadataAction extends Action {

	/**
	 * Index of the next node to select; run and refreshAssignment keep it below the list size by
	 * taking it modulo that size.
	 */
	private int nextIndex = 0;
	/**
	 * Null until the first refreshAssignment, which needs dmFlow to have been set by an open-flow
	 * event.
	 */
	private List<GraphMetadata> notAssignedMetadata;
	private IDataMapperFlow dmFlow;
	private TreeViewer treeViewer;
	

	public FindNotAssignedGraphMetadataAction(final EventBus bus) {
		final FindNotAssignedGraphMetadataAction action = this;
		bus.registerListener(
				DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						dmFlow = flow;
					}
				});
		bus.registerListener(
				DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED,
				new IAssociationSelectionListener() {

					@Override
					public void onAssociationSelected(IMetadataAssociation mapping) {
						// The list is rebuilt on every selection, so mappings added or removed
						// since the last selection are taken into account.
						action.refreshAssignment();
					}

					@Override
					public void onAssociationUnselected(
							IMetadataAssociation mapping) {
						action.setEnabled(false);
					}
				});
		this.setText("Get next not assigned metadata");
		this.setToolTipText("Get next not assigned metadata");
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));
		this.setDisabledImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD_DISABLED));
	}

	@Override
	public void run() {
		// The selection is a newly built simple tree node for the metadata at nextIndex.
		getTreeViewer().setSelection(
				new StructuredSelection(MetadataTreeNodeBuilder
						.createSimpleMetadataTreeNodeForMetadata(notAssignedMetadata.get(nextIndex))));
		// Wraps around: with 3 unassigned nodes and index 2, the next index is (2+1)%3 = 0, back
		// to the first node.
		nextIndex = (nextIndex + 1) % notAssignedMetadata.size();
	}

	public void refreshAssignment() {
		notAssignedMetadata = new ArrayList<GraphMetadata>();
		List<GraphMetadata> outputMetadata = dmFlow.getOutputMetadata()
				.getGraphMetadata();
		// A node counts as assigned as soon as any mapping's output equals it; every output node
		// is checked against the flow's mappings.
		for (GraphMetadata metadata : outputMetadata) {
			boolean notAssigned = true;
			List<IMetadataAssociation> mappings = this.dmFlow
					.getMappings();
			for (IMetadataAssociation iMetadataAssociation : mappings) {
				if (iMetadataAssociation.getOutput().equals(metadata)) {
					notAssigned = false;
					break;
				}
			}
			if (notAssigned) {
				notAssignedMetadata.add(metadata);
			}
		}
		// An empty list disables the action, so it is not offered while get and the modulo in run
		// would fail on size zero.
		if (notAssignedMetadata.isEmpty()) {
			this.setEnabled(false);
		} else {
			this.setEnabled(true);
			// Keeps the cursor valid when the list shrinks: index 4 with a new size of 3 becomes
			// 1, and an index already in range is unchanged.
			nextIndex %= notAssignedMetadata.size();
		}
	}

	public void setTreeViewer(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

}
