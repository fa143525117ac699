package com.garletia.mule.datamapper.ui.graph.impl;

import org.aldetec.metadata.DataFieldType;

/**
 * Implementation of {@link IArgumentType} which defines the "simple" types, in other words: the primitive wrappers and String type.
 */
public enum SimpleArgumentType implements IArgumentType {

	/**
	 * Input argument of type String
	 */
	String(java.lang.String.class, DataFieldType.STRING),
	/**
	 * Input argument of type Date
	 */
	Date(java.util.Date.class, DataFieldType.DATE),
	/**
	 * Input argument of type Boolean
	 */
	Boolean(java.lang.Boolean.class, DataFieldType.BOOLEAN),
	/**
	 * Input argument of type Number
	 */
	Number(java.lang.Double.class, DataFieldType.NUMBER),
	/**
	 * Input argument of type Integer
	 */
	Integer(java.lang.Integer.class, DataFieldType.INTEGER),
	/**
	 * Input argument of type Long
	 */
	Long(java.lang.Long.class, DataFieldType.LONG),
	/**
	 * Input argument of type Decimal
	 */
	Decimal(java.math.BigDecimal.class, DataFieldType.DECIMAL);

	private SimpleArgumentType(Class<?> javaType, DataFieldType fieldType) {
		this.javaType = javaType;
		this.fieldType = fieldType;
	}

	private Class<?> javaType;
	private DataFieldType fieldType;

	@Override
	public String getJavaType() {
		// Returns the canonical class name, for example "java.lang.Double" for Number.
		return javaType.getCanonicalName();
	}

	@Override
	public String getTypeId() {
		// The id is the name of the Clover field type, and the label is the same string.
		return fieldType.getName();
	}

	@Override
	public String getLabel() {
		return getTypeId();
	}

	public static IArgumentType getTypeFromId(String type) {
		// This is a linear search by id. It returns null for an unknown or null id, so callers
		// must handle a missing type.
		for (SimpleArgumentType simpleInputArgumentType : values()) {
			if (simpleInputArgumentType.getTypeId().equals(type)) {
				return simpleInputArgumentType;
			}
		}
		return null;
	}

}
