/*
 * Describes the connector mapping format, whose id and label are both "Connector" and which has no
 * icon. Its factory supplies only the wizard properties panel, built as a
 * MetaDataModelPropertiesPanel. Every other factory method returns null, so code asking this
 * format for generators, editors, producers or properties must handle null. MappingFormatManager
 * places this format first in its list of formats.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.ETLGraph;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.action.IFromOppositeMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.IMetadataGeneratorStrategy;
import com.garletia.mule.datamapper.ui.editor.properties.IMappingFormatPropertiesEditor;
import com.garletia.mule.datamapper.ui.graph.service.impl.ITreeMappingProducer;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFactoryAccessor;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFormatPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;
import com.garletia.mule.datamapper.ui.wizard.metadata.MetaDataModelPropertiesPanel;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.IDataSenseService;

public class MetaDataModelMappingFormat implements IDelegateMappingFormat {

	/**
	 * The factory holds no fields, and getFactory creates a new instance on each call, so nothing
	 * is shared between callers.
	 */
	private static class MetaDataModelMappingFormatFactory implements IMappingFormatFactory {

		@Override
		public IMetadataGeneratorStrategy createMetadataGenerator(IMetadataDataSourceDefinition dataSourceDefinition,
				IMuleProject dmFlow, MetadataType metadataType) {
			return null;
		}

		@Override
		public IFromOppositeMetadataGenerator createMetadataReloadGenerator(MetadataType metadataType) {
			return null;
		}

		@Override
		public IMappingFormatPropertiesEditor createInputMappingFormatPropertiesEditor(
				IMetadataAccessor<?> metadataAccessor, Composite composite, CommandStack commandStack,
				IDataMapperFlow dataMapperFlow, EventBus eventBus) {
			return null;
		}

		@Override
		public IMappingFormatPropertiesEditor createOutputMappingFormatPropertiesEditor(
				IMetadataAccessor<?> metadataAccessor, Composite composite, CommandStack commandStack,
				IDataMapperFlow dataMapperFlow, EventBus eventBus) {
			return null;
		}

		@Override
		public IMappingFormatSupports createMappingFormatSupports() {
			return null;
		}

		@Override
		public IMappingFormatComponent createMappingFormatComponent() {
			return null;
		}

		@Override
		public IMetadataEditorActionFactory createMetadataEditorActionFactory() {
			return null;
		}

		@Override
		public IPreviewPanelConfiguration createPreviewPanelConfiguration() {
			return null;
		}

		@Override
		public ITreeMappingProducer createInputMappingProducer() {
			return null;
		}

		@Override
		public ITreeMappingProducer createOutputMappingProducer() {
			return null;
		}

		@Override
		public IMetadataFormatPropertiesPanel createWizardMetadataEditor(final Composite parent, final int style,
				final IMetadataFactoryAccessor metadataFactoryAccessor, final IMuleProjectAccessor projectAccessor,
				final MetadataType graphType) {
			// The panel receives the parent, style, project accessor and graph type; the metadata
			// factory accessor is not passed on.
			return new MetaDataModelPropertiesPanel(parent, style, projectAccessor, graphType);
		}

		@Override
		public IMappingFormatProperties createInputMappingFormatProperties(ETLGraph graph,
				IDataSenseService metadataService, IProject project) {
			return null;
		}

		@Override
		public IMappingFormatProperties createOutputMappingFormatProperties(ETLGraph graph,
				IDataSenseService metadataService, IProject project) {
			return null;
		}

	}

	/**
	 * Equals the value returned by getId, so passing it to MappingFormatManager.searchFormatById
	 * finds this format.
	 */
	public static final String ID = "Connector";

	@Override
	public String getLabel() {
		// the name as it is shown to the user
		return "Connector";
	}

	@Override
	public String getId() {
		// the unique name
		return "Connector";
	}

	@Override
	public Image getIcon() {
		// No icon is provided, so code that shows format icons must accept null here.
		return null;
	}

	@Override
	public IMappingFormatFactory getFactory() {
		return new MetaDataModelMappingFormatFactory();
	}

}
