/*
 * Lookup table adaptor whose content is a single string held in the table's data property.
 * setValue stores the new text and then passes the previous text to each registered listener.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ILookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTableChangeListener;

/**
 * Adapter implementation for user defined lookup tables
 */
public class UserDefinedLookupTableAdaptor extends LookupTableAdaptor implements IUserDefinedLookupTable {

	public UserDefinedLookupTableAdaptor(GraphMetadata metadata, LookupTable lookupTable) {
		super(metadata, lookupTable);
	}

	@Override
	public String getValue() {
		Object propertyValue = getLookupTable().getPropertyValue(SimpleLookupTable.DATA_PROPERTY);
		// A missing data property reads as the empty string rather than null.
		return propertyValue != null ? propertyValue.toString() : "";
	}
	
	@Override
	public void setValue(String value) {
		// The old value is captured before the write so listeners receive what was there before
		// the change.
		String oldValue = getValue();
		getLookupTable().setPropertyValue(SimpleLookupTable.DATA_PROPERTY, new ExString(value));
		notifyValueChanged(oldValue);
	}
	
	protected void notifyValueChanged(String oldValue) {
		// Each listener is cast to IUserDefinedLookupTableChangeListener; the add and remove
		// overrides below accept only that type, which keeps the cast valid for listeners
		// registered through them.
		for (ILookupTableChangeListener listener : getListeners()) {
			((IUserDefinedLookupTableChangeListener)listener).onValueChanged(this, oldValue);
		}
	}
	
	@Override
	public void addChangeListener(IUserDefinedLookupTableChangeListener listener) {
		super.addChangeListener(listener);
	}
	
	@Override
	public void removeChangeListener(IUserDefinedLookupTableChangeListener listener) {
		super.removeChangeListener(listener);
	}

}
