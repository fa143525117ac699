/*
 * The model of one data-mapping flow. It holds the flow's file, name and description, its input
 * and output metadata accessors, the mappings between metadata nodes, lookup tables, connections,
 * and input and output argument accessors. It also hands out the metadata and lookup-table
 * factories, the graph builder and the layout that work on it, and can validate itself.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.mule.tooling.core.model.IMuleProject;
import org.osgi.framework.Version;

public interface IDataMapperFlow extends IValidateAware {

	IFile getFile();

	void setFile(IFile file);

	void setName(String name);

	void setDescription(String description);

	String getName();

	String getDescription();

	IPreviewDataAccessor getPreviewDataAccessor();	

	<T extends IMappingFormatProperties> IMetadataAccessor<T> getInputMetadata();

	<T extends IMappingFormatProperties> IMetadataAccessor<T> getOutputMetadata();

	IMappingFormatMetadataFactory getMetadataFactory();

	List<IMetadataAssociation> getMappings();

	void addMapping(IMetadataAssociation metadataAssociation);

	/**
	 * Builds an association from an input node to an output node with its script type, code and
	 * description. Callers such as the default mapping builder then pass the result to addMapping.
	 */
	IMetadataAssociation createMapping(GraphMetadata inputMetadata, GraphMetadata outputMetadata, ScriptType assignType, String script, String description);

	void removeMapping(IMetadataAssociation metadataAssociation);

	/**
	 * The default mapping builder calls this first, so regenerating the mappings replaces the
	 * existing ones instead of adding to them.
	 */
	void clearMappings();

	void generateMappingDefinitions();

	List<ILookupTable> getLookupTables();

	boolean removeLookup(ILookupTable selectedLookupTable);

	void addLookup(ILookupTable addedLookupTable);

	 List<Connection> getConnections();

	 void addConnection(Connection connection);

	 void removeConnection(Connection connection);

	ILookupTableFactory getLookupTableFactory();

	IGraphBuilder getGraphBuilder();
	
	IGraphLayout getGraphLayout();

	IMuleProject getMuleProject();

	IInputArgumentsAccessor getInputArgumentAccessor();

	IOutputArgumentsAccessor getOutputArgumentAccessor();

	void setInputArgumentAccessor(IInputArgumentsAccessor inputArgumentsAccessor);
	
	public Version getDMVersion();
}
