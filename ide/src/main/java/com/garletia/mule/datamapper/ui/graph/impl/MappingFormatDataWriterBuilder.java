/*
 * Adds a writer node for a mapping format to the graph through an IGraphBuilder. It then returns
 * an output properties object for that node, created by the format's factory. The node label is
 * the format label plus " WRITER", and the dictionary name is "dict:outputPayload". A
 * GraphBuilderException is printed and turned into a null result, which callers need to check for.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.garletia.mule.datamapper.ui.graph.GraphBuilderException;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

import org.mule.tooling.core.model.IMuleProject;
import org.garletia.mule.metadata.IDataSenseService;

public class MappingFormatDataWriterBuilder {

	private IGraphBuilder builder;

	public MappingFormatDataWriterBuilder(IGraphBuilder builder) {
		this.builder = builder;
	}

	public IMappingFormatProperties build(IMappingFormat mappingFormat, IDataSenseService service, IMuleProject muleProject) {
		try {
			ETLComponent newComponent = builder.addWriterNode(mappingFormat, mappingFormat.getLabel() + " WRITER", getDictionaryName());
			// The factory gets the graph that owns the new node, not the node, together with the
			// Eclipse project taken from the Mule project's Java project.
			return mappingFormat.getFactory().createOutputMappingFormatProperties(newComponent.getGraph(), service, muleProject.getJavaProject().getProject());
		} catch (GraphBuilderException e) {
			e.printStackTrace();
		}
		return null;
	}

	private String getDictionaryName() {
		return "dict:outputPayload";
	}

}
