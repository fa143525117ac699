/*
 * A singleton IMetadataType labelled "Element" with single cardinality. It has no field type,
 * default value or append operator, accepts assignment from no type, adapts nothing (returning
 * null) and leaves field metadata untouched. Because the constructor is private, every caller gets
 * the same instance from get() and can compare it by identity.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;

public class ElementMetadataType implements IMetadataType {

	private static final ElementMetadataType INSTANCE = new ElementMetadataType();

	private ElementMetadataType() {
	}

	public static ElementMetadataType get() {
		return INSTANCE;
	}

	@Override
	public String getLabel() {
		return "Element";
	}

	@Override
	public String getDefaultValue() {
		return null;
	}

	@Override
	public DataFieldType getFieldType() {
		return null;
	}

	@Override
	public String getAppenderOperator() {
		return null;
	}

	@Override
	public boolean isAssignable(IMetadataType superType) {
		return false;
	}

	@Override
	public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
		return null;
	}

	@Override
	public DataFieldContainerType getCardinality() {
		return DataFieldContainerType.SINGLE;
	}

	@Override
	public String toString() {
		return getLabel();
	}

	@Override
	public void setTypeToField(FieldMetadata metadata) {
		
	}

}
