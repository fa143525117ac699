/*
 * Adds a reader node for a mapping format to the graph through an IGraphBuilder. It then returns
 * an input properties object for that node, made by the format's own factory. The node is labelled
 * with the format label plus " READER" and given the "dict:inputPayload" dictionary name. If the
 * builder throws GraphBuilderException, the stack trace is printed and null is returned, so
 * callers must handle null.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.garletia.mule.datamapper.ui.graph.GraphBuilderException;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

import org.mule.tooling.core.model.IMuleProject;
import org.garletia.mule.metadata.IDataSenseService;

public class MappingFormatDataReaderBuilder {

	private IGraphBuilder builder;

	public MappingFormatDataReaderBuilder(IGraphBuilder builder) {
		this.builder = builder;
	}

	public IMappingFormatProperties build(IMappingFormat mappingFormat, IDataSenseService service, IMuleProject iMuleProject) {
		try {
			ETLComponent newComponent = builder.addReaderNode(mappingFormat, mappingFormat.getLabel() + " READER", getDictionaryName());
			// The factory receives the new node's graph rather than the node itself, along with
			// the Eclipse project behind the Mule project's Java project.
			return mappingFormat.getFactory().createInputMappingFormatProperties(newComponent.getGraph(), service, iMuleProject.getJavaProject().getProject());
		} catch (GraphBuilderException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDictionaryName() {
		return "dict:inputPayload";
	}

}
