/*
 * A simple lookup table tied to a named flow reference, which can be read and changed.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IFlowRefLookupTable extends ISimpleLookupTable {
	
	String getFlowRefName();
	
	void setFlowRefName(String flowRefName);

}
