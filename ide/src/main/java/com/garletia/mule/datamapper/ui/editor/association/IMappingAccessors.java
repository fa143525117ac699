package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

/**
 * Provides a layer of indirection and decoupling between general definitions
 * of transformations and concrete implementations.
 */
public interface IMappingAccessors {

	/**
	 * Returns the metadata that can be reached from the given datamapper association.
	 */
	public GraphMetadata getMetadata(IMetadataAssociation association);
	
	/**
	 * Sets the metadata that can be reached from the given datamapper association.
	 */
	public void setMetadata(IMetadataAssociation association, GraphMetadata metadata);
}
