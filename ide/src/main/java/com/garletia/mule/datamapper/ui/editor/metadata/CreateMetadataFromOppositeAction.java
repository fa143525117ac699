/*
 * Rebuilds one side's metadata from the metadata of the opposite side. When a flow opens, the
 * listener stores it and enables the action only if the selected side's format supports creating
 * from the opposite side. run turns the opposite side's graph metadata into tree nodes and feeds
 * the first node to the format's reload generator as a tree or flat element. It keeps the result
 * in a field and executes a matching reload command on the shared command stack.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.metadata.action.IFromOppositeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadFlatMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadMetadataCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class CreateMetadataFromOppositeAction extends Action {
	private EventBus bus;
	private IDataMapperFlow dmFlow;
	private IMetadataAccesorSelector accessorSelector;
	/**
	 * Written by run just before one of the reload methods reads it; it carries the generated list
	 * from run to those methods.
	 */
	private List<GraphMetadata> generatedMetadata;
	private CommandStack stack;

	public CreateMetadataFromOppositeAction(final EventBus bus,
			final IMetadataAccesorSelector accessorSelector,
			final CommandStack stack) {
		this.stack = stack;
		setAccessorSelector(accessorSelector);
		setBus(bus);
		getBus().registerListener(
				DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {
					@Override
					public void onOpenDataMapperFlow(final IDataMapperFlow flow) {
						setFlow(flow);
						final IMappingFormat mappingFormat = accessorSelector
								.getMetadataAccesor(flow).getFormat();
						final IMappingFormatSupports mappingFormatSupports = mappingFormat
								.getFactory().createMappingFormatSupports();
						setEnabled(mappingFormatSupports
								.supportCreateFromOpposite());
					}

				});

		// The label is fixed at construction from the selector's type. For Input it reads
		// "Re-Create Metadata From Output".
		setText(new StringBuilder().append("Re-Create Metadata From ")
				.append(getSourceName()).toString());
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"icons/create_from_opposite_16.png"));
	}

	/**
	 * Names the side the metadata is taken from: Input yields "Output", and any other type, null
	 * included, yields "Input".
	 */
	private String getSourceName() {
		MetadataType metadataType = getAccessorSelector().getMetadataType();
		Boolean isInput = MetadataType.Input.equals(metadataType);
		return isInput.booleanValue() ? "Output" : "Input";
	}

	private void reloadMetadata() {
		// An empty generated list skips the tree command, while the flat path below runs its
		// command even for an empty list.
		if (!generatedMetadata.isEmpty()) {
			ReloadMetadataCommand reloadCommand = new ReloadMetadataCommand(
					generatedMetadata, getFlow(), getAccessorSelector(), bus);
			stack.execute(reloadCommand);
		}
	}

	private void reloadFlatMetadata() {
		final ReloadFlatMetadataCommand reloadCommand = new ReloadFlatMetadataCommand(
				generatedMetadata, getFlow(), getAccessorSelector(), bus);
		stack.execute(reloadCommand);
	}

	@Override
	public void run() {

		List<GraphMetadata> graphMetadata = getOppositeMetadata();
		MetadataTreeNode[] createTreeMetadata = new MetadataTreeNodeBuilder()
				.createTreeMetadata(graphMetadata, new NullProgressMonitor());

		// Nothing happens when the opposite side yields no tree nodes. Otherwise only the node at
		// index 0 is used as the generator's source.
		if (createTreeMetadata.length > 0) {
			IMappingFormat mappingFormat = accessorSelector
					.getMetadataAccesor(getFlow()).getMappingFormatProperties()
					.getMappingFormat();
			IMappingFormatFactory factory = mappingFormat.getFactory();

			IFromOppositeMetadataGenerator metadataGenerator = factory
					.createMetadataReloadGenerator(accessorSelector
							.getMetadataType());
			// Tree support decides both the element conversion (toTreeElement or toFlatElement)
			// and which reload command runs.
			boolean supportTreeFormat = factory
					.createMappingFormatSupports().supportTreeFormat();
			if (supportTreeFormat) {
				generatedMetadata = metadataGenerator
						.generateMetadata(TreeMetadataElementUtils
								.toTreeElement(createTreeMetadata[0]));
				reloadMetadata();
			} else {
				generatedMetadata = metadataGenerator
						.generateMetadata(TreeMetadataElementUtils
								.toFlatElement(createTreeMetadata[0]));
				reloadFlatMetadata();
			}
		}
	}

	private List<GraphMetadata> getOppositeMetadata() {
		return accessorSelector.getOppositeMetadataAccesor(getFlow())
				.getGraphMetadata();
	}

	private EventBus getBus() {
		return bus;
	}

	private void setBus(final EventBus bus) {
		this.bus = bus;
	}

	private void setFlow(final IDataMapperFlow dmFlow) {
		this.dmFlow = dmFlow;
	}

	private IDataMapperFlow getFlow() {
		return dmFlow;
	}

	private void setAccessorSelector(
			final IMetadataAccesorSelector accessorSelector) {
		this.accessorSelector = accessorSelector;
	}

	private IMetadataAccesorSelector getAccessorSelector() {
		return accessorSelector;
	}
}
