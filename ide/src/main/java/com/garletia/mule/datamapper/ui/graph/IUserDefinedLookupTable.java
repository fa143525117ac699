/*
 * Simple lookup table whose content is held as one string value, with listeners that also hear
 * value changes.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IUserDefinedLookupTable extends ISimpleLookupTable{

	public String getValue();
	
	public void setValue(String value);
	
	public void addChangeListener(IUserDefinedLookupTableChangeListener changeListener);
	
	public void removeChangeListener(IUserDefinedLookupTableChangeListener changeListener);
	
}
