package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

/**
 * Provides access to the DataMapper flow.
 */
public interface IDataMapperFlowProvider {

	/**
	 * @return the dataMapper flow being developed.
	 */
	IDataMapperFlow getDataMapperFlow();
	
}
