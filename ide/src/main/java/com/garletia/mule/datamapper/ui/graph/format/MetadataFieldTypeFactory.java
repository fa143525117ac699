/*
 * Maps tordarel field metadata, or a sample Java value, to an IMetadataType: either a simple field
 * type or a ListMetadataType that wraps one. createMetadataFieldType reads the field's container
 * type, while createMetadataFieldTypeFromObject inspects a runtime value and recurses into a
 * list's first element. getAllTypes builds on getAllSimpleTypes, so the offered types are every
 * simple type followed by its list form.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.aldetec.metadata.DataFieldContainerType;

public class MetadataFieldTypeFactory {

	public static IMetadataType createMetadataFieldType(FieldMetadata field) {
		ExString cardinalityProperty = field.getContainerType();
		// A field with no container type property is treated as a single value.
		DataFieldContainerType cardinality = DataFieldContainerType.SINGLE;
		if (cardinalityProperty != null)
			cardinality = DataFieldContainerType.fromString(cardinalityProperty.getValue());
		switch (cardinality) {
			case SINGLE:
				return SimpleMetadataFieldType.getFromField(field);
			case LIST:
				return new ListMetadataType(SimpleMetadataFieldType.getFromField(field));
			default:
				return null;
		}
	}


	/**
	 * Integer and Double are tested before the general Number case, so a Long or a BigDecimal maps
	 * to Decimal; anything unrecognised, including null, falls through to String.
	 */
	public static IMetadataType createMetadataFieldTypeFromObject(Object value) {
		if (value instanceof List<?>) {
			List<?> listValue = (List<?>) value;
			// Only the first element decides a list's element type; an empty list skips this
			// return and ends up as String.
			if (!listValue.isEmpty())
				return new ListMetadataType(createMetadataFieldTypeFromObject(listValue.get(0)));
		} else if (value instanceof String)
			return SimpleMetadataFieldType.String;
		else if (value instanceof Integer)
			return SimpleMetadataFieldType.Integer;
		else if (value instanceof Double)
			return SimpleMetadataFieldType.Number;
		else if (value instanceof Date)
			return SimpleMetadataFieldType.Date;
		else if (value instanceof Boolean)
			return SimpleMetadataFieldType.Boolean;
		else if (value instanceof Number)
			return SimpleMetadataFieldType.Decimal;
		return SimpleMetadataFieldType.String;
	}


	public static List<IMetadataType> getAllTypes() {
		List<IMetadataType> result = new ArrayList<IMetadataType>();
		List<SimpleMetadataFieldType> simpleTypes = getAllSimpleTypes();
		result.addAll(simpleTypes);
		// For n simple types the result has 2n entries: all simple types first, then one list type
		// per simple type, in the same order.
		for (SimpleMetadataFieldType simpleType : simpleTypes) {
			result.add(new ListMetadataType(simpleType));
		}
		return result;
	}


	public static List<SimpleMetadataFieldType> getAllSimpleTypes() {
		// Arrays.asList gives a fixed-size list over the array from values(), so callers cannot
		// add or remove entries.
		List<SimpleMetadataFieldType> simpleTypes = Arrays.asList(SimpleMetadataFieldType.values());
		return simpleTypes;
	}

}
