/*
 * Builds a data-mapping ETL graph step by step: it declares input and output dictionary arguments,
 * creates reader, writer, reformat, gather and copy components, links them with connectors and
 * finally writes the graph out as a mapping flow file. Every method works on the one graph given
 * at construction, and most first check that it is not null. Node positions come from a
 * GraphLayoutImpl, so every node of one kind lands on the same fixed spot. Connectors take the
 * next free output port of the source and the next free input port of the target, so the order of
 * edge calls decides port use.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.NoDescriptorFoundException;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.GraphBuilderException;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatComponent;
import com.garletia.mule.datamapper.ui.graph.ScriptFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.utils.DataMapperResourceUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.mule.tooling.core.model.IMuleProject;

public class GraphBuilderImpl implements IGraphBuilder {

  private static final String GUI_NAME_PROPERTY = "guiName";
  /**
   * This is the graph that every builder call changes. If it is null, validateGraphInitialized
   * makes the checked methods throw IllegalStateException.
   */
  private ETLGraph currentGraph;
  /**
   * Supplies fixed coordinates for each node kind, and is created once per builder.
   */
  private GraphLayoutImpl layout;

  public static IGraphBuilder createGraphBuilder(ETLGraph currentGraph) {
    return new GraphBuilderImpl(currentGraph);
  }

  public GraphBuilderImpl(ETLGraph currentGraph) {
    this.currentGraph = currentGraph;
    layout = new GraphLayoutImpl();
  }

  private void validateGraphInitialized() {
    if (this.currentGraph == null) {
      throw new IllegalStateException(" The graph was not propretly initialized ");
    }
  }

  @Override
  public String addInputArgument(String name, String type) {
    validateGraphInitialized();

    // An input argument is a dictionary entry flagged input only. The method returns the entry's
    // generated id, not the name it was given.
    GraphDictEntry entry = currentGraph.createDictEntry();
    entry.setPropertyValue("name", name);
    entry.setType(type);
    entry.setOutput(false);
    entry.setInput(true);
    return entry.getId();
  }

  @Override
  public String addOutputArgument(String name, String type) {
    validateGraphInitialized();
    GraphDictEntry entry = currentGraph.createDictEntry();
    entry.setPropertyValue("name", name);
    entry.setType(type);
    entry.setOutput(true);
    entry.setInput(false);
    return entry.getId();
  }

  @Override
  public ETLComponent createMappingNode(String name, ScriptType type, String mappingCode) throws GraphBuilderException {
    validateGraphInitialized();
    try {
      // The graph generates the id from the REFORMAT type and the name. The same name is then set
      // as both name and guiName before ScriptFactory attaches the mapping script.
      ETLComponent mapping = currentGraph.createComponent(currentGraph.createComponentId("REFORMAT", name),
          "REFORMAT", false);
      mapping.setName(new ExString(name));
      mapping.setPropertyValue(GUI_NAME_PROPERTY, new ExString(name));
      ScriptFactory.createScript(mapping, type, mappingCode);
      return mapping;
    } catch (NoDescriptorFoundException e) {
      throw new GraphBuilderException("Exception while creating a mapping node", e);
    }
  }

  @Override
  public ETLComponent addReaderNode(IMappingFormat format, String name, String inputArgument)
      throws GraphBuilderException {
    validateGraphInitialized();
    try {
      // The format's factory decides which component type to create and which property holds the
      // data source, so this one method serves every format.
      IMappingFormatComponent createMappingFormatComponent = format.getFactory().createMappingFormatComponent();

      ETLComponent component = currentGraph.createComponent(createMappingFormatComponent.getReaderComponentName());
      component.setName(new ExString(name));
      component.setPropertyValue(createMappingFormatComponent.getReaderDataSourcePropertyName(), new ExString(
          inputArgument));
      component.setPropertyValue(GUI_NAME_PROPERTY, new ExString(name));
      // _data_format records which format produced the component, next to the data source argument
      // set above.
      component.setPropertyValue("_data_format", new ExString(format.getId()));
      // Every reader is given the same layout position, so a second reader would sit on top of the
      // first.
      component.setLocation(layout.getReaderLocation());
      return component;
    } catch (NoDescriptorFoundException e) {
      throw new GraphBuilderException("Exception while creating a reader node", e);
    }
  }
  
  @Override
  public ETLComponent addSimpleGatherNode(String name) throws GraphBuilderException{
      validateGraphInitialized();
      try {
          ETLComponent component  = currentGraph.createComponent("SIMPLE_GATHER");
          component.setName(new ExString(name));
          component.setPropertyValue(GUI_NAME_PROPERTY, new ExString(name));
          // Gather nodes also share one fixed position, between the reformat column and the
          // writer.
          component.setLocation(layout.getSimpleGather());
          return component;
          } catch (NoDescriptorFoundException e) {
          throw new GraphBuilderException("Exception while creating a reader node", e);
        }        
    }
  
  @Override
  public ETLComponent addSimpleCopyNode(String name) throws GraphBuilderException{
      validateGraphInitialized();
      try {
          ETLComponent component  = currentGraph.createComponent("SIMPLE_COPY");
          component.setName(new ExString(name));
          component.setPropertyValue(GUI_NAME_PROPERTY, new ExString(name));
          component.setLocation(layout.getSimpleCopy());
          return component;
          } catch (NoDescriptorFoundException e) {
          throw new GraphBuilderException("Exception while creating a reader node", e);
        }        
    }
  

  @Override
  public ETLComponent addWriterNode(IMappingFormat format, String name, String outputArgument) throws GraphBuilderException {
    validateGraphInitialized();
    try {
      IMappingFormatComponent createMappingFormatComponent = format.getFactory().createMappingFormatComponent();

      // This mirrors addReaderNode, using the factory's writer component name and writer data
      // source property.
      ETLComponent wirterComponent = currentGraph.createComponent(createMappingFormatComponent.getWriterComponentName());
      wirterComponent.setName(new ExString(name));
      wirterComponent.setPropertyValue(createMappingFormatComponent.getWriterDataSourcePropertyName(), new ExString(
          outputArgument));
      wirterComponent.setPropertyValue(GUI_NAME_PROPERTY, new ExString(name));
      wirterComponent.setPropertyValue("_data_format", new ExString(format.getId()));
      wirterComponent.setLocation(layout.getWriterLocation());
      return wirterComponent;
    } catch (NoDescriptorFoundException e) {
      throw new GraphBuilderException("Exception while creating a writer node", e);
    }
  }

  @Override
  public IFile generateXML(IMuleProject muleProject, String fileName) throws CoreException {
    // Writes the current graph as a flow file in the given project and returns it. CoreException
    // from creating the resource propagates to the caller.
    return DataMapperResourceUtils.createDataMappingFlow(muleProject, currentGraph, fileName);
  }

  public ETLGraph getGraph() {
    return currentGraph;
  }

  @Override
  public void addMetadata(GraphMetadata metadata) {
    getGraph().addMetadata(metadata);
  }

  @Override
  public String addConnectorEdge(String source, String target, String metadataId) {
    validateGraphInitialized();

    // The source and target are looked up by component id, and the connector is tagged with the
    // given metadata id before its ports are attached.
    ETLComponent sourceNode = currentGraph.getComponent(source);
    ETLComponent targetNode = currentGraph.getComponent(target);

    Connector connector = currentGraph.createConnector();
    connector.setMetadataId(new ExString(metadataId));
    connector.attachSource(sourceNode.getFreeOutputPort());
    connector.attachTarget(targetNode.getFreeInputPort());
    return connector.getId();
  }
  
  @Override
  public String addConnectorEdge(ETLComponent sourceNode, ETLComponent targetNode) {
      validateGraphInitialized();      

      Connector connector = currentGraph.createConnector();
      // Unlike the other overloads, this one sets no metadata id on the connector.
      connector.attachSource(sourceNode.getFreeOutputPort());
      connector.attachTarget(targetNode.getFreeInputPort());
      return connector.getId();
    }
  
  @Override
  public String addConnectorEdge(ETLComponent sourceNode, ETLComponent targetNode, String metadataId) {
      validateGraphInitialized();      

      Connector connector = currentGraph.createConnector();
      connector.setMetadataId(new ExString(metadataId));
      // This overload also turns on the connector's debug flag.
      connector.setDebug(new ExBoolean((true)));
      connector.attachSource(sourceNode.getFreeOutputPort());
      connector.attachTarget(targetNode.getFreeInputPort());
      return connector.getId();
    }

  public void updateVersion(String version) {
    // Stored as a plain String under __version, without an ExString wrapper.
    getGraph().setPropertyValue("__version", version);
  }

}
