package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IMappingFormat;

import org.mule.common.metadata.MetaDataModel;

/**
 * Interface to delegate mapping editors
 */
public interface IDelegateMappingEditor {

	/**
	 * Return the format
	 */
	public IMappingFormat getFormat();

	/**
	 * Sets the metadata to be edited
	 */
	public void setMetadataModel(MetaDataModel model);

}
