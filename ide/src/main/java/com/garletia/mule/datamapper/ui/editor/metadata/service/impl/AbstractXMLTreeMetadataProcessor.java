/*
 * Maps XMLBeans schema types to the mapper's simple field types and classifies types and
 * properties, on top of the type-stack recursion guard. typeMapping is keyed by built-in XSD
 * QNames. getFieldType first climbs to a simple base type, then walks the base chain until a name
 * hits the map. The other static checks report whether a type has no attributes or child elements,
 * whether it has simple content, and whether a property can repeat.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.constants.Constants;
import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;

public class AbstractXMLTreeMetadataProcessor extends AbstractRecursiveMetadataProcessor<SchemaType> {

	/**
	 * Shared, mutable static map; a type whose own name is absent is resolved through its base
	 * types in getFieldType.
	 */
	public static final Map<QName, SimpleMetadataFieldType> typeMapping = new HashMap<QName, SimpleMetadataFieldType>();

	static {

		typeMapping.put(Constants.XSD_BYTE, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_INT, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_INTEGER, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_SHORT, SimpleMetadataFieldType.Integer);

		typeMapping.put(Constants.XSD_NEGATIVEINTEGER, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_NONNEGATIVEINTEGER, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_NONPOSITIVEINTEGER, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_POSITIVEINTEGER, SimpleMetadataFieldType.Integer);

		typeMapping.put(Constants.XSD_UNSIGNEDBYTE, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_UNSIGNEDINT, SimpleMetadataFieldType.Integer);
		typeMapping.put(Constants.XSD_UNSIGNEDSHORT, SimpleMetadataFieldType.Integer);

		typeMapping.put(Constants.XSD_LONG, SimpleMetadataFieldType.Long);
		typeMapping.put(Constants.XSD_UNSIGNEDLONG, SimpleMetadataFieldType.Long);

		typeMapping.put(Constants.XSD_FLOAT, SimpleMetadataFieldType.Number);
		typeMapping.put(Constants.XSD_DOUBLE, SimpleMetadataFieldType.Number);

		typeMapping.put(Constants.XSD_BOOLEAN, SimpleMetadataFieldType.Boolean);

		typeMapping.put(Constants.XSD_STRING, SimpleMetadataFieldType.String);
		typeMapping.put(Constants.XSD_ANY, SimpleMetadataFieldType.String);
		typeMapping.put(Constants.XSD_NORMALIZEDSTRING, SimpleMetadataFieldType.String);
		typeMapping.put(Constants.XSD_DECIMAL, SimpleMetadataFieldType.Decimal);

		typeMapping.put(Constants.XSD_DATE, SimpleMetadataFieldType.Date);
		typeMapping.put(Constants.XSD_DATETIME, SimpleMetadataFieldType.Calendar);

		typeMapping.put(Constants.XSD_HEXBIN, SimpleMetadataFieldType.Byte);
		typeMapping.put(Constants.XSD_BASE64, SimpleMetadataFieldType.Byte);
	}

	public AbstractXMLTreeMetadataProcessor(DataMapperPreferences preferences) {
		super(preferences);
	}

	/**
	 * True only when a field type was found and the type declares neither attributes nor child
	 * elements.
	 */
	public static boolean isSimpleType(SchemaType type, SimpleMetadataFieldType fieldType) {
		if (fieldType != null && isPlainElement(type))
			return true;
		else
			return false;
	}

	/**
	 * Null and empty property arrays both count as having none.
	 */
	protected static boolean isPlainElement(SchemaType type) {	
		if ((type.getAttributeProperties() != null && type.getAttributeProperties().length != 0) || (type.getElementProperties() != null && type.getElementProperties().length != 0)) {
			return false;
		}
		return true;
	}

	public static boolean hasSimpleContentOnly(SchemaType type) {
		if (hasSimpleContent(type) && isPlainElement(type))
			return true;
		else
			return false;
	}

	protected static boolean hasSimpleContent(SchemaType type) {
		// Mixed content counts here along with simple types and simple content.
		return (type.isSimpleType() || type.getContentType() == SchemaType.SIMPLE_CONTENT || type.getContentType() == SchemaType.MIXED_CONTENT || type.getComponentType() == 1);
	}

	public static boolean isList(SchemaProperty property) {
		BigInteger maxOccurs = property.getMaxOccurs();
		// A null maxOccurs counts as repeating, as does any value above 1; a maxOccurs of 1 gives
		// false.
		if (maxOccurs == null || property.getMaxOccurs().intValue() > 1) {
			return true;
		} else {
			return false;
		}
	}

	public static SimpleMetadataFieldType getFieldType(SchemaType type) {
		// A complex type is first replaced by its nearest simple ancestor, so that ancestor's type
		// is the one that gets mapped.
		type = getSimpleBaseType(type);
		SimpleMetadataFieldType fieldType;
		do {
			// A null name misses the HashMap and the walk moves on to the base; a user type
			// restricting xs:decimal resolves to Decimal one step up. The result is null when no
			// ancestor is mapped.
			fieldType = typeMapping.get(type.getName());
			if (fieldType != null) {
				return fieldType;
			}
			type = type.getBaseType();
		} while (type != null);
		return null;
	}

	public static SchemaType getSimpleBaseType(SchemaType type) {		
		// Stops at the first simple type, or at the top of the chain when none is simple, and
		// returns that top type.
		while (type.getBaseType() != null && !type.isSimpleType()) {
			type = type.getBaseType();
		}

		return type;
	}

}
