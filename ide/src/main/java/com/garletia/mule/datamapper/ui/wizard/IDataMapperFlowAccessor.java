/*
 * Gives access to the current data mapper flow, with a setter for replacing it.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

public interface IDataMapperFlowAccessor {

	IDataMapperFlow getDataMapperFlow();

	void setDataMapperFlow(IDataMapperFlow dataMapperFlow);

}
