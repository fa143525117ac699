/*
 * Lookup table listener that is also told about a new string value.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IUserDefinedLookupTableChangeListener extends ILookupTableChangeListener{

	public void onValueChanged(ILookupTable source, String newValue );
	
}
