/*
 * Regenerates one side's metadata from the data source definition already stored in that side's
 * format properties. Opening a flow stores it and enables the action only when such a definition
 * exists. run asks the format factory for a generator strategy for that definition, project and
 * side, and may first let the user adjust a tree filter. It then executes a tree or flat reload
 * command with the generated list and finally lets the strategy update the format properties if it
 * supports that.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMappingFormatPropertiesModifier;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.ITreeMetadataFilterAware;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadFlatMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ReloadMetadataCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.ui.widgets.util.WidgetUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class CreateMetadataFromReloadAction extends Action {
	private EventBus bus;
	/**
	 * Null until the first flow-open event. run dereferences it directly, so run must not be
	 * called before a flow is opened.
	 */
	private IDataMapperFlow dmFlow;
	private IMetadataAccesorSelector accessorSelector;
	private CommandStack stack;

	public CreateMetadataFromReloadAction(final EventBus bus,
			final IMetadataAccesorSelector accessorSelector,
			final CommandStack stack) {
		this.stack = stack;
		setAccessorSelector(accessorSelector);
		this.bus = bus;
		this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {
					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						setFlow(flow);
						// Recomputed on every flow open, so switching to a flow whose properties
						// have no data source definition disables the action.
						setEnabled(accessorSelector.getMetadataAccesor(getFlow())
								.getMappingFormatProperties()
								.getDataSourceDefinition() != null);
					}

				});
		setText("Reload Metadata");
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"icons/create_from_reload_16.png"));

	}

	/**
	 * Returns null when generation throws, after showing the error. Both reload helpers treat null
	 * as the signal to skip the command.
	 */
	private List<GraphMetadata> generateMetadata(
			IMetadataGeneratorStrategy metadataGenerator) {
		List<GraphMetadata> generateMetadata = null;
		try {
			generateMetadata = metadataGenerator
					.generateMetadata(new NullProgressMonitor());
		} catch (Exception e) {
			WidgetUtils.showException("Problem",
					"Exception occured when trying to reload metadata", e);
		}
		return generateMetadata;
	}

	private void reloadMetadata(IMetadataGeneratorStrategy metadataGenerator) {
		List<GraphMetadata> generateMetadata = generateMetadata(metadataGenerator);
		// A failed generation skips the reload command, on the tree path as on the flat path.
		if (generateMetadata != null) {
			ReloadMetadataCommand reloadMetadataCommand;
			reloadMetadataCommand = new ReloadMetadataCommand(generateMetadata,
					getFlow(), accessorSelector, bus);
			stack.execute(reloadMetadataCommand);
		}
	}

	private void reloadFlatMetadata(
			IMetadataGeneratorStrategy metadataGenerator) {
		List<GraphMetadata> generateMetadata = generateMetadata(metadataGenerator);
		if (generateMetadata != null) {
			ReloadFlatMetadataCommand reloadMetadataCommand = new ReloadFlatMetadataCommand(
					generateMetadata, getFlow(), accessorSelector, bus);
			stack.execute(reloadMetadataCommand);
		}
	}

	@Override
	public void run() {
		IMetadataAccessor<IMappingFormatProperties> metadataAccesor = getAccessorSelector()
				.getMetadataAccesor(getFlow());
		IMappingFormatFactory factory = metadataAccesor.getFormat()
				.getFactory();
		IMetadataDataSourceDefinition dataSourceDefinition = metadataAccesor
				.getMappingFormatProperties().getDataSourceDefinition();
		MetadataType metadataType = getAccessorSelector().getMetadataType();
		// The factory chooses the strategy from the stored definition, the flow's Mule project and
		// the side being reloaded.
		IMetadataGeneratorStrategy metadataGeneratorStrategy = factory
				.createMetadataGenerator(dataSourceDefinition,
						dmFlow.getMuleProject(), metadataType);
		// The filter editor is offered only when the strategy is filter-aware and the current root
		// metadata is marked as filtered. A false result from the editor cancels the whole reload
		// before anything is generated.
		if (metadataGeneratorStrategy instanceof ITreeMetadataFilterAware) {
			GraphMetadata rootGraphMetadata = TreeMetadataUtils
					.getRootGraphMetadata(metadataAccesor.getGraphMetadata());
			if (TreeMetadataUtils.isFilteredMetadata(rootGraphMetadata)) {
				boolean keepExecuting = ((ITreeMetadataFilterAware) metadataGeneratorStrategy)
						.openFilterEditor(metadataAccesor);
				if (!keepExecuting) {
					return;
				}
			}
		}

		boolean supportTreeFormat = factory
				.createMappingFormatSupports().supportTreeFormat();

		if (supportTreeFormat) {
			reloadMetadata(metadataGeneratorStrategy);
		} else {
			reloadFlatMetadata(metadataGeneratorStrategy);
		}
		// Runs after the reload path whether or not generation succeeded, and hands the strategy
		// the accessor's current format properties.
		if (metadataGeneratorStrategy instanceof IMappingFormatPropertiesModifier) {
			((IMappingFormatPropertiesModifier) metadataGeneratorStrategy)
					.setProperties(metadataAccesor.getMappingFormatProperties());
		}

	}


	private void setFlow(IDataMapperFlow flow) {
		this.dmFlow = flow;
	}

	private IDataMapperFlow getFlow() {
		return dmFlow;
	}

	private void setAccessorSelector(IMetadataAccesorSelector accessorSelector) {
		this.accessorSelector = accessorSelector;
	}

	private IMetadataAccesorSelector getAccessorSelector() {
		return accessorSelector;
	}
}
