/*
 * Pairs a lookup table field with its lookup table and a key flag. Equality and hashing depend
 * only on the field and the table.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;

public class LookupTableFieldDecorator {

	private Boolean isKey;
	private FieldMetadata field;
	private ILookupTable lookup;
	
	public LookupTableFieldDecorator(FieldMetadata metadataField, Boolean key, ILookupTable table) {
		super();
		
		setField(metadataField);
		this.isKey = key;
		setLookup(table);
		
		// The constructor changes the given field itself, setting its label to its name; a null
		// field throws here.
		metadataField.setLabel(metadataField.getName());
	}
	
	public Boolean getIsKey() {
		return isKey;
	}
	
	public void setIsKey(Boolean key) {
		this.isKey = key;
	}
	
	public void setField(FieldMetadata field) {
		this.field = field;
	}
	
	public FieldMetadata getField() {
		return field;
	}

	public void setLookup(ILookupTable lookup) {
		this.lookup = lookup;
	}

	public ILookupTable getLookup() {
		return lookup;
	}
	
	@Override
	public int hashCode() {
		// The key flag is left out of equals and hashCode on purpose: two decorators for the same
		// field and table are equal even if one is marked as a key and the other is not, so the
		// flag can change without breaking hash-based collections.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((field == null) ? 0 : field.hashCode());
		result = prime * result + ((lookup == null) ? 0 : lookup.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof LookupTableFieldDecorator))
			return false;
		LookupTableFieldDecorator other = (LookupTableFieldDecorator) obj;
		// Null fields and null tables compare equal only to null.
		if (field == null) {
			if (other.field != null)
				return false;
		} else if (!field.equals(other.field))
			return false;
		if (lookup == null) {
			if (other.lookup != null)
				return false;
		} else if (!lookup.equals(other.lookup))
			return false;
		return true;
	}
	
}
