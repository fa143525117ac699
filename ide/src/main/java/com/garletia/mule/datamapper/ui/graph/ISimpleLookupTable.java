/*
 * Lookup table made of ILookupField columns, some of them chosen as keys by id through setKeysIds;
 * fields are created by name, added or removed, and change listeners can be registered.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.List;

public interface ISimpleLookupTable extends ILookupTable, IEncodingPropertyAware {

	public List<ILookupField> getKeys(); 
	
	public void setKeysIds(List<String> keyIds);
	
	public List<ILookupField> getFields();
	
	public void addField(ILookupField field);
	
	public void removeField(ILookupField field);
	
	public void removeAllFields();
	
	public ILookupField createField(String name);
	
	public void addChangeListener(ILookupTableChangeListener listener);
	
	public void removeChangeListener(ILookupTableChangeListener listener);
	
}
