/*
 * Adds a metadata field under whatever is selected in a metadata tree viewer, by building and
 * running a format-specific add-field action. The active flow arrives through the event bus's
 * open-flow event, which also enables or disables the action according to whether the flow's
 * mapping format supports creating from the opposite side. On run, the selected tree node's value,
 * or the first graph metadata when nothing is selected, decides the parent path and parent
 * metadata that are passed on. The open-flow event must have fired before run, because dmFlow is
 * only assigned there.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.ITreeViewerProvider;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddMetadataFieldAction extends Action {
	private EventBus bus;
	private CommandStack stack;
	private IMetadataAccesorSelector accessorSelector;
	private ITreeViewerProvider treeViewerProvider;
	/**
	 * Null until the ON_OPEN_DATAMAPPER_FLOW event arrives; run passes it to the accessor selector
	 * and to the created action.
	 */
	private IDataMapperFlow dmFlow;

	public AddMetadataFieldAction(EventBus bus, CommandStack stack, IMetadataAccesorSelector accessorSelector,
			ITreeViewerProvider treeViewerProvider) {
		this.bus = bus;
		this.stack = stack;
		this.accessorSelector = accessorSelector;
		this.treeViewerProvider = treeViewerProvider;

		// Registered once per instance, so each opened flow replaces dmFlow and recomputes the
		// enabled state.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow dmFlow) {
				AddMetadataFieldAction.this.dmFlow = dmFlow;
				IMappingFormat format = AddMetadataFieldAction.this.accessorSelector
						.getMetadataAccesor(AddMetadataFieldAction.this.dmFlow)
						.getFormat();
				IMappingFormatSupports formatSupports = format.getFactory().createMappingFormatSupports();

				// Enablement follows the format's supportCreateFromOpposite flag, recomputed for
				// every opened flow.
				setEnabled(formatSupports.supportCreateFromOpposite());
			}

		});

		setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/attribute-16x16.png"));

		setText("Add Metadata Field");
	}

	@Override
	public void run() {
		// Any other selection type skips the add entirely; super.run() below still executes.
		if (getTreeViewer().getSelection() instanceof IStructuredSelection) {
			IStructuredSelection sel = (IStructuredSelection) getTreeViewer().getSelection();

			IMetadataAccessor<IMappingFormatProperties> metadataAccesor = accessorSelector
					.getMetadataAccesor(this.dmFlow);

			IMappingFormat format = metadataAccesor.getFormat();
			Object selectedModel;

			if (sel.isEmpty()) {
				// Add to first metadata
				selectedModel = metadataAccesor.getGraphMetadata().get(0);
			} else {
				// Non-empty selections must hold MetadataTreeNode elements; anything else fails
				// this cast with a ClassCastException.
				MetadataTreeNode selectedTreeNode = (MetadataTreeNode) sel.getFirstElement();
				selectedModel = selectedTreeNode.getValue();
			}

			// The boolean passed on is true only when this selector serves Input metadata, so the
			// same action serves both sides of the mapper.
			if (selectedModel instanceof MetadataXPathElement) {
				MetadataXPathElement xpathElement = (MetadataXPathElement) selectedModel;

				// Create action
				Action action = format.getFactory()
						.createMetadataEditorActionFactory()
						.createAddFieldAction(bus, stack,
								accessorSelector.getMetadataType().equals(MetadataType.Input),
								xpathElement.getXpath(), xpathElement.getParentMetadata(), this.dmFlow);

				// Run command
				action.run();
			} else if (selectedModel instanceof GraphMetadata) {
				// A root GraphMetadata has no stored xpath, so it is computed by TreeMetadataUtils
				// and the metadata itself becomes the parent; selected values of any other type
				// add nothing.
				GraphMetadata xpathElement = (GraphMetadata) selectedModel;

				// Create action, and add to root metadata
				Action action = format.getFactory()
						.createMetadataEditorActionFactory()
						.createAddFieldAction(bus, stack,
								accessorSelector.getMetadataType().equals(MetadataType.Input),
								TreeMetadataUtils.getMetadataXPath(xpathElement),
								xpathElement, this.dmFlow);

				// Run command
				action.run();
			}

		}

		// JFace's Action.run does nothing by default, so this call changes nothing unless a
		// superclass overrides it.
		super.run();
	}

	private TreeViewer getTreeViewer() {
		return treeViewerProvider.getTreeViewer();
	}
}
