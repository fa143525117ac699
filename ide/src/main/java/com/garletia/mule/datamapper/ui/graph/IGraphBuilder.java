/*
 * Declares the operations for building an ETL graph. Reader, writer, gather, copy and mapping
 * nodes are added and returned as ETLComponent values, connector edges join them, and arguments
 * and metadata are attached. generateXML writes the result into a Mule project as an IFile. The
 * node methods may throw GraphBuilderException, and generateXML may throw CoreException.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.GraphMetadata;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.mule.tooling.core.model.IMuleProject;

public interface IGraphBuilder {

  public abstract String addInputArgument(String nodeName, String inputArgument);

  public abstract String addOutputArgument(String graphFullName, String argumentName);

  /**
   * Three overloads exist, and each returns a String: this one names both nodes and the target
   * port as strings, and the other two take ETLComponent instances, with or without a port.
   */
  public abstract String addConnectorEdge(String fromNode, String toNode, String toPort);

  public abstract String addConnectorEdge(ETLComponent fromNode, ETLComponent toNode);

  public abstract String addConnectorEdge(ETLComponent fromNode, ETLComponent toNode, String toPort);

  public abstract IFile generateXML(IMuleProject muleProject, String flowName) throws CoreException;

  public abstract ETLComponent addWriterNode(IMappingFormat format, String formatName, String fileUrl) throws GraphBuilderException;

  public abstract ETLComponent addReaderNode(IMappingFormat format, String formatName, String fileUrl) throws GraphBuilderException;

  public abstract ETLComponent addSimpleGatherNode(String name) throws GraphBuilderException;

  public abstract ETLComponent addSimpleCopyNode(String name) throws GraphBuilderException;

  public ETLComponent createMappingNode(String graphName, ScriptType type, String script) throws GraphBuilderException;

  public void addMetadata(GraphMetadata metadata);

}
