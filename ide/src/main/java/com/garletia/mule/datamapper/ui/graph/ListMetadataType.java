/*
 * Wraps an element metadata type so that it describes a list of that element. The label, field
 * type and field setup defer to the element type, while cardinality is LIST, the default value is
 * "[]" and values are appended with "+". adapt wraps a converted single value in brackets and
 * accepts another list only if its element type is equal. equals and hashCode look only at the
 * element type.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;

public class ListMetadataType implements IMetadataType {

	private IMetadataType simpleType;

	public ListMetadataType(IMetadataType simpleType) {
		this.simpleType = simpleType;
	}

	@Override
	public String getLabel() {
		// For an element whose label is String, the label becomes List<String>.
		return "List<" + getSimpleType().getLabel() + ">";
	}

	@Override
	public DataFieldType getFieldType() {
		return simpleType.getFieldType();
	}

	@Override
	public String getAppenderOperator() {
		return "+";
	}

	@Override
	public boolean isAssignable(IMetadataType superType) {
		if (superType instanceof ListMetadataType) {
			ListMetadataType listType = (ListMetadataType) superType;
			// List<A> is assignable to List<A> only; a plain A or a List<B> yields false.
			return listType.getSimpleType().equals(getSimpleType());
		}
		return false;
	}

	@Override
	public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
		// Worked case: a simple source expression e is first adapted by the element type to e',
		// and the result is "[e']"; a null from the element type means no conversion exists, and
		// that null is passed on.
		if (typeToAdapt instanceof SimpleMetadataFieldType) {
			// simple types are adapted as a collection type
			SimpleMetadataFieldType simpleTypeToAdapt = (SimpleMetadataFieldType) typeToAdapt;
			String simpleTypeExpressionAdapted = getSimpleType().adapt(simpleTypeToAdapt, expression, scriptBuilder);
			return simpleTypeExpressionAdapted != null ? "[".concat(simpleTypeExpressionAdapted).concat("]") : null;
		}
		// Only same simple type lists are assignable
		if (isAssignable(typeToAdapt)){
			// A list with an equal element type needs no conversion, so the expression is returned
			// unchanged.
			return expression;
		}
		// Any other type, such as a list of another element type, cannot be adapted and yields
		// null.
		return null;
	}

	@Override
	public DataFieldContainerType getCardinality() {
		return DataFieldContainerType.LIST;
	}

	public IMetadataType getSimpleType() {
		return simpleType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only simpleType takes part, which keeps hashCode consistent with equals.
		result = prime * result + ((simpleType == null) ? 0 : simpleType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof ListMetadataType))
			return false;
		ListMetadataType other = (ListMetadataType) obj;
		if (simpleType == null) {
			if (other.simpleType != null)
				return false;
		} else if (!simpleType.equals(other.simpleType))
			return false;
		return true;
	}

	@Override
	public String getDefaultValue() {
		return "[]";
	}
	
	@Override
	public String toString() {
		return this.getLabel();
	}
	
	@Override
	public void setTypeToField(FieldMetadata field) {
		// The element type sets the field's base type first; then the container type is set to the
		// string form of LIST.
		simpleType.setTypeToField(field);
		field.setContainerType(new ExString(this.getCardinality().toString()));
	}
	
}
