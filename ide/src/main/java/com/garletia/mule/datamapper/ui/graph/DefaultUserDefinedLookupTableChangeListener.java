/*
 * A listener that does nothing. Every callback for field and table changes has an empty body, so a
 * subclass overrides only the events it needs and inherits silent handling for the rest.
 */
package com.garletia.mule.datamapper.ui.graph;

public class DefaultUserDefinedLookupTableChangeListener implements IUserDefinedLookupTableChangeListener {

	@Override
	public void onFieldAdded(ILookupTable lookupTable, ILookupField field) {

	}

	@Override
	public void onFieldNameChanged(ILookupTable lookupTable, ILookupField field, String oldFieldName) {
	}

	@Override
	public void onFieldRemoved(ILookupTable lookupTable, ILookupField field) {
	}

	@Override
	public void onNameChanged(ILookupTable lookupTable, String oldName) {
	}

	@Override
	public void onValueChanged(ILookupTable lookupTable, String oldYamlValue) {
	}

	@Override
	public void onFieldKeyChanged(ILookupTable lookupTable, ILookupField field, Boolean keyValue) {
	}
	
	@Override
	public void onFieldTypeChanged(ILookupTable lookupTable, ILookupField field, IMetadataType metadataType) {
		
	}

}
