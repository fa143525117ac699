/*
 * Abstract factory for everything a mapping format needs in the IDE: metadata generators, property
 * editors and property objects, capability flags, component names, metadata editor actions,
 * preview configuration, tree mapping producers and the wizard panel. IMappingFormat.getFactory
 * returns one per format, and since no method has a default body, an implementation must provide
 * every one. Where the input and output sides are built separately, the two methods share one
 * signature.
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

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.utils.eventbus.EventBus;
import org.garletia.mule.metadata.IDataSenseService;

public interface IMappingFormatFactory {

  /**
   * Combines a data source definition, the Mule project and a MetadataType into an
   * IMetadataGeneratorStrategy.
   */
  public IMetadataGeneratorStrategy createMetadataGenerator(IMetadataDataSourceDefinition dataSource, IMuleProject muleProject, MetadataType metadataType);

  public IFromOppositeMetadataGenerator createMetadataReloadGenerator(MetadataType metadataType);

  /**
   * Each editor receives the metadata accessor, the SWT parent Composite, the GEF CommandStack,
   * the flow and an EventBus.
   */
  public IMappingFormatPropertiesEditor createInputMappingFormatPropertiesEditor(IMetadataAccessor<?> metadataProvider, Composite parent, CommandStack commandStack, IDataMapperFlow flow, EventBus eventBus);

  public IMappingFormatPropertiesEditor createOutputMappingFormatPropertiesEditor(IMetadataAccessor<?> metadataProvider, Composite parent, CommandStack commandStack, IDataMapperFlow flow, EventBus eventBus);

  /**
   * Property objects are built from the ETLGraph, a DataSense service and the mapping project.
   */
  public IMappingFormatProperties createInputMappingFormatProperties(ETLGraph graph, IDataSenseService dataSenseService, IProject mappingProject);

  public IMappingFormatProperties createOutputMappingFormatProperties(ETLGraph graph, IDataSenseService dataSenseService, IProject mappingProject);

  public IMappingFormatSupports createMappingFormatSupports();

  public IMappingFormatComponent createMappingFormatComponent();

  public IMetadataEditorActionFactory createMetadataEditorActionFactory();

  public IPreviewPanelConfiguration createPreviewPanelConfiguration();

  public ITreeMappingProducer createInputMappingProducer();

  public ITreeMappingProducer createOutputMappingProducer();

  /**
   * The int style is passed alongside the parent Composite, as with SWT widget constructors, and
   * the two accessors give the panel its metadata factory and Mule project.
   */
  public IMetadataFormatPropertiesPanel createWizardMetadataEditor(Composite parentPanel, int style, IMetadataFactoryAccessor metadataFactoryAccessor, IMuleProjectAccessor muleProjectAccessor, MetadataType metadataType);

}
