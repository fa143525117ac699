/*
 * Wraps a single FieldMetadata so the rule interface reads and writes straight through to it. The
 * XPath lives on the field as a string property under XPATH_PROPERTY_NAME, and the name and label
 * are set together. The type is built from the field by MetadataFieldTypeFactory, or applied to it
 * by IMetadataType. Equality and hashing depend only on the field's name, so two adaptors over
 * different fields with the same name are equal.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;

/**
 * Implementation of {@link IMetadataRule} which uses Clover internally. The rules are backed by {@link FieldMetadata}
 * instances which store the mapping XPath as property.
 */
public class MetadataRuleAdaptor implements IMetadataRule {

	/**
	 * Property name used to store the XPath associated with the field in the graph
	 */
	public static final String XPATH_PROPERTY_NAME = "__xpath";

	/**
	 * The wrapped field that every accessor delegates to. setSourceField swaps it, which also
	 * changes what equals and hashCode compare.
	 */
	private FieldMetadata sourceField;

	public MetadataRuleAdaptor(FieldMetadata sourceField) {
		this.sourceField = sourceField;
	}

	@Override
	public void setXPath(String xPath) {
		sourceField.setPropertyValue(XPATH_PROPERTY_NAME, new ExString(xPath));
	}

	@Override
	public String getXPath() {
		// Reads back the ExString stored by setXPath through its string form.
		return sourceField.getPropertyValue(XPATH_PROPERTY_NAME).toString();
	}

	public void setSourceField(FieldMetadata sourceField) {
		this.sourceField = sourceField;
	}

	public FieldMetadata getSourceField() {
		return sourceField;
	}

	public String getName() {
		return sourceField.getName().toString();
	}

	public void setName(String name) {
		final String uniqueName = name;
		// Label and name get the same value so the displayed label follows the name.
		sourceField.setLabel(new ExString(uniqueName));
		sourceField.setName(new ExString(uniqueName));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the field name feeds the hash, matching equals; a null field gives 31 * 1 + 0 = 31.
		result = prime * result + ((sourceField == null) ? 0 : sourceField.getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MetadataRuleAdaptor)) {
			return false;
		}
		MetadataRuleAdaptor other = (MetadataRuleAdaptor) obj;
		if (sourceField == null) {
			if (other.sourceField != null) {
				return false;
			}
		} else if (!sourceField.getName().equals(other.sourceField.getName())) {
			return false;
		}
		return true;
	}

	@Override
	public IMetadataType getType() {
		return MetadataFieldTypeFactory.createMetadataFieldType(getSourceField());
	}

	@Override
	public void setType(IMetadataType type) {
		// The type writes itself onto the field rather than being kept by the adaptor, so a later
		// getType reflects whatever the factory derives from the field.
		type.setTypeToField(getSourceField());
	}

	@Override
	public FieldMetadata asField() {
		return getSourceField();
	}
}
