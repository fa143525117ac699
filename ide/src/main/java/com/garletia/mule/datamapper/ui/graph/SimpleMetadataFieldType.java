/*
 * Enumerates the single-valued primitive field types that a data-mapping graph can hold, each
 * bound to a Java class, a display label and a metadata DataFieldType. Each constant decides which
 * other simple types it is assignable to. Through adapt, each constant asks an IScriptBuilder for
 * a script expression that converts a value of another simple type into itself, passing a literal
 * null default for the script to fall back on. The static helpers find a constant by label
 * position, by FieldMetadata or by Java class, and setTypeToField writes a constant back onto a
 * FieldMetadata. The DM_TYPE property written there is what lets getFromField tell Calendar apart
 * from String, because both report DataFieldType.STRING.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.primitive.ExString;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;

/**
 * Declaration order matters: labels() and indexOf() share it, and both lookup loops return the
 * first match, so String wins over Calendar wherever the two tie.
 */
public enum SimpleMetadataFieldType implements IMetadataType {

	String(java.lang.String.class) {

		// The label is the metadata type name with its first letter capitalised.
		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.STRING.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.STRING;
		}

		// Returns true for String only; any other simple type or any non-simple IMetadataType
		// gives false.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case String:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// The argument is the type of the incoming expression, and each case wraps that expression
		// in a generated conversion to string, passing the null default. Number, Integer, Long and
		// Decimal share the generic number conversion.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return expression;
				case Calendar:
					return scriptBuilder.generateCalendar2String(expression, DATE_PATTERN, getDefaultValue());
				case Date:
					return scriptBuilder.generateDate2String(expression, DATE_PATTERN, getDefaultValue());
				case Boolean:
					return scriptBuilder.generateBoolean2String(expression, getDefaultValue());
				case Number:
				case Integer:
				case Long:
				case Decimal:
					return scriptBuilder.generateNumber2String(expression, getDefaultValue());
				case Byte:
					return scriptBuilder.generateBits2String(expression, getDefaultValue());
				}
			}
			// All nine constants have a case above, so only non-simple types reach this line, and
			// they come back unchanged.
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return STRING_NULL_VALUE;
		}
	},

	/**
	 * Backed by java.lang.String like String and reported as DataFieldType.STRING, so only the
	 * DM_TYPE property set by setTypeToField tells the two apart.
	 */
	Calendar(java.lang.String.class) {

		@Override
		public String getLabel() {
			return "DateTime";
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.STRING;
		}

		// Returns true for Calendar and String, the two constants backed by java.lang.String.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Calendar:
				case String:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Boolean, Byte and Calendar itself have no case here, so those expressions come back
		// unchanged, as non-simple ones do.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Calendar(expression, DATE_PATTERN, getDefaultValue());
				case Date:
					return scriptBuilder.generateDate2Calendar(expression, getDefaultValue());
				case Number:
				case Integer:
				case Long:
				case Decimal:
					return scriptBuilder.generateLong2Calendar(expression, getDefaultValue());
				}
			}
			return expression;
		}

		// No other constant overrides this method. Its non-empty result makes setTypeToField store
		// "Calendar" under DM_TYPE, which getFromField later hands to valueOf.
		@Override
		protected String getDataMapperType() {
			return Calendar.name();
		}

		@Override
		public String getDefaultValue() {
			return STRING_NULL_VALUE;
		}
	},

	Date(java.util.Date.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.DATE.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.DATE;
		}

		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Date:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Converts only from String (parsed with DATE_PATTERN), Calendar and Long. Number,
		// Integer, Decimal, Boolean, Byte and Date itself pass through unchanged.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Date(expression, DATE_PATTERN, getDefaultValue());
				case Calendar:
					return scriptBuilder.generateCalendar2Date(expression, getDefaultValue());
				case Long:
					return scriptBuilder.generateLong2Date(expression, getDefaultValue());
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return DATE_NULL_VALUE;
		}

		// Returns null instead of the enum-wide "+", so no join operator is offered for Date
		// expressions.
		@Override
		public String getAppenderOperator() {
			return null;
		}

	},

	Boolean(java.lang.Boolean.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.BOOLEAN.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.BOOLEAN;
		}

		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Boolean:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Date, Boolean and Byte sources are returned as they are. Calendar has no case, so like a
		// non-simple type it falls to the null return below rather than echoing the expression.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Boolean(expression, getDefaultValue());
				case Date:
					return expression;
				case Boolean:
					return expression;
				case Number:
				case Integer:
				case Long:
				case Decimal:
					return scriptBuilder.generateNumber2Boolean(expression, getDefaultValue());
				case Byte:
					return expression;
				}
			}
			return null;
		}

		@Override
		public String getDefaultValue() {
			return BOOLEAN_NULL_VALUE;
		}

		// Boolean expressions are joined with logical and instead of "+".
		@Override
		public String getAppenderOperator() {
			return "&&";
		}
	},

	/**
	 * Backed by Double and labelled "Double", so the conversions below target double values.
	 */
	Number(java.lang.Double.class) {

		@Override
		public String getLabel() {
			return "Double";
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.NUMBER;
		}

		// Returns true for Number, Integer and Long, but not for Decimal.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Number:
				case Integer:
				case Long:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {

			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Double(expression, getDefaultValue());
				case Calendar:
					return scriptBuilder.generateCalendar2Number(expression, getDefaultValue());
				case Date:
					return scriptBuilder.generateDate2Number(expression, getDefaultValue());
				case Boolean:
					return scriptBuilder.generateBoolean2Number(expression, getDefaultValue());
				case Number:
				case Integer:
				case Long:
					return expression;
				// Decimal is the one numeric source that gets an explicit conversion to double;
				// Integer and Long pass through unchanged.
				case Decimal:
					return scriptBuilder.generateDecimal2Double(expression, getDefaultValue());
				case Byte:
					return expression;
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return NUMBER_NULL_VALUE;
		}

	},

	Integer(java.lang.Integer.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.INTEGER.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.INTEGER;
		}

		// Returns true only for Integer itself, while Long, Number and Decimal all accept Integer
		// in their own checks.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Integer:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Each wider numeric source gets its own narrowing generator, e.g. a Number (double)
		// source goes through generateDouble2Integer.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Integer(expression, getDefaultValue());
				case Calendar:
					return scriptBuilder.generateCalendar2Number(expression, getDefaultValue());
				// A Date source yields null instead of an expression, unlike the Date cases of
				// Long and Number.
				case Date:
					return null;
				case Boolean:
					return scriptBuilder.generateBoolean2Number(expression, getDefaultValue());
				case Long:
					return scriptBuilder.generateLong2Integer(expression, getDefaultValue());
				case Number:
					return scriptBuilder.generateDouble2Integer(expression, getDefaultValue());
				case Integer:
					return expression;
				case Decimal:
					return scriptBuilder.generateDecimal2Integer(expression, getDefaultValue());
				case Byte:
					return expression;
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return INTEGER_NULL_VALUE;
		}
	},

	Long(java.lang.Long.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.LONG.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.LONG;
		}

		// Returns true for Integer and Long.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Integer:
				case Long:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Integer and Long sources pass unchanged; Number and Decimal are narrowed through their
		// own generators.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Long(expression, getDefaultValue());
				case Calendar:
					return scriptBuilder.generateCalendar2Long(expression, getDefaultValue());
				case Date:
					return scriptBuilder.generateDate2Long(expression, getDefaultValue());
				case Boolean:
					return scriptBuilder.generateBoolean2Number(expression, getDefaultValue());
				case Number:
					return scriptBuilder.generateDouble2Long(expression, getDefaultValue());
				case Integer:
				case Long:
					return expression;
				case Decimal:
					return scriptBuilder.generateDecimal2Long(expression, getDefaultValue());
				case Byte:
					return expression;
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return LONG_NULL_VALUE;
		}
	},

	Decimal(java.math.BigDecimal.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.DECIMAL.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.DECIMAL;
		}

		// Returns true for every numeric constant: Number, Integer, Decimal and Long.
		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Number:
				case Integer:
				case Decimal:
				case Long:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Decimal(expression, getDefaultValue());
				// A Date source uses the same Date-to-Long generator that Long uses. Calendar has
				// no case and passes through unchanged.
				case Date:
					return scriptBuilder.generateDate2Long(expression, getDefaultValue());
				case Boolean:
					return scriptBuilder.generateBoolean2Number(expression, getDefaultValue());
				case Number:
				case Integer:
				case Decimal:
				case Long:
					return expression;
				case Byte:
					return expression;
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return DECIMAL_NULL_VALUE;
		}

	},

	Byte(java.lang.Byte.class) {

		@Override
		public String getLabel() {
			return StringUtils.capitalize(DataFieldType.BYTE.getName());
		}

		@Override
		public DataFieldType getFieldType() {
			return DataFieldType.BYTE;
		}

		@Override
		public boolean isAssignable(IMetadataType superType) {
			if (superType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType superTypeImpl = (SimpleMetadataFieldType) superType;
				switch (superTypeImpl) {
				case Byte:
					return true;
				default:
					return false;
				}
			} else {
				return false;
			}
		}

		// Only String gets a conversion; Integer, Byte and every other source are returned
		// unchanged.
		@Override
		public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
			if (typeToAdapt instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType typeToAdaptImpl = (SimpleMetadataFieldType) typeToAdapt;
				switch (typeToAdaptImpl) {
				case String:
					return scriptBuilder.generateString2Byte(expression, getDefaultValue());
				case Integer:
					return expression;
				case Byte:
					return expression;
				}
			}
			return expression;
		}

		@Override
		public String getDefaultValue() {
			return BYTE_NULL_VALUE;
		}
	};

	/**
	 * The quotes are part of the value, so the pattern lands in the generated script as a string
	 * literal; e.g. the Calendar case passes "yyyy/MM/dd", quotes included, to
	 * generateString2Calendar.
	 */
	private static final java.lang.String DATE_PATTERN = "\"yyyy/MM/dd\"";

	/**
	 * FieldMetadata property key: setTypeToField stores getDataMapperType() here, and getFromField
	 * reads a constant name from it.
	 */
	public static final java.lang.String DM_TYPE = "__dmType";

	/**
	 * Each per-type default is the script text null, not a Java null, and adapt passes it to the
	 * builder as the fallback value.
	 */
	private static final java.lang.String STRING_NULL_VALUE = "null";

	private static final java.lang.String DATE_NULL_VALUE = "null";

	private static final java.lang.String BOOLEAN_NULL_VALUE = "null";

	private static final java.lang.String INTEGER_NULL_VALUE = "null";

	private static final java.lang.String NUMBER_NULL_VALUE = "null";

	private static final java.lang.String DECIMAL_NULL_VALUE = "null";

	private static final java.lang.String LONG_NULL_VALUE = "null";

	private static final java.lang.String BYTE_NULL_VALUE = "null";

	/**
	 * Java class the constant maps to; it is set once by the constructor and searched by
	 * getFromJavaClass.
	 */
	private Class<?> javaClass;

	SimpleMetadataFieldType(Class<?> javaClass) {
		this.javaClass = javaClass;
	}

	@Override
	public abstract String getLabel();

	@Override
	public abstract DataFieldType getFieldType();

	/**
	 * Operator used to join expressions of this type; Date and Boolean override it.
	 */
	@Override
	public java.lang.String getAppenderOperator() {
		return "+";
	}

	/**
	 * Labels in declaration order, so position i holds values()[i].getLabel() and matches indexOf;
	 * e.g. index 1 is "DateTime" for Calendar.
	 */
	public static String[] labels() {
		final IMetadataType[] elements = SimpleMetadataFieldType.values();
		final String[] result = new String[elements.length];
		int resultIndex = 0;
		for (final IMetadataType metadataFieldType : elements) {
			result[resultIndex] = metadataFieldType.getLabel();
			resultIndex++;
		}
		return result;
	}

	/**
	 * Position in values(), or -1 when type is null or not a constant of this enum, as
	 * List.indexOf reports; the result is boxed to Integer.
	 */
	public static Integer indexOf(IMetadataType type) {
		return Arrays.asList(SimpleMetadataFieldType.values()).indexOf(type);
	}

	public static SimpleMetadataFieldType getFromField(FieldMetadata fieldMetadata) {
		final SimpleMetadataFieldType[] elements = SimpleMetadataFieldType.values();
		// The cast assumes the DM_TYPE property, when present, is an ExString.
		ExString propertyValue = (ExString) fieldMetadata.getPropertyValue(DM_TYPE);
		// A stored DM_TYPE name takes priority. valueOf throws IllegalArgumentException when that
		// name matches no constant.
		if (propertyValue != null && !StringUtils.isEmpty(propertyValue.getValue())) {

			return SimpleMetadataFieldType.valueOf(propertyValue.getValue());

		} else {
			// Without a stored name, the field's type string is compared with each DataFieldType
			// name in declaration order. A field typed with the STRING name resolves to String,
			// never Calendar, because String comes first; no match returns null.
			for (final SimpleMetadataFieldType type : elements) {
				if (type.getFieldType().getName().equals(fieldMetadata.getType().getValue())) {
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * Linear search that returns the first constant with an equal class. java.lang.String.class
	 * yields String, never Calendar, and a class not mapped here gives null.
	 */
	public static SimpleMetadataFieldType getFromJavaClass(Class<?> javaClass) {
		final SimpleMetadataFieldType[] elements = SimpleMetadataFieldType.values();
		for (final SimpleMetadataFieldType type : elements) {
			if (type.getJavaClass().equals(javaClass)) {
				return type;
			}
		}
		return null;

	}

	/**
	 * Every constant overrides both isAssignable and adapt, so these defaults are reached only by
	 * a constant that leaves either one out.
	 */
	@Override
	public boolean isAssignable(IMetadataType superType) {
		return false;
	}

	@Override
	public String adapt(IMetadataType typeToAdapt, String expression, IScriptBuilder scriptBuilder) {
		return null;
	}

	/**
	 * Simple types describe a single value, never a container.
	 */
	@Override
	public DataFieldContainerType getCardinality() {
		return DataFieldContainerType.SINGLE;
	}

	public Class<?> getJavaClass() {
		return javaClass;
	}

	/**
	 * Writes this type onto a field in three parts: DM_TYPE (set for Calendar, cleared for all
	 * others), the DataFieldType name and the cardinality name. getFromField reads the first two
	 * back.
	 */
	@Override
	public void setTypeToField(FieldMetadata field) {
		java.lang.String dataMapperType = getDataMapperType();
		if (!StringUtils.isEmpty(dataMapperType)) {
			field.setPropertyValue(DM_TYPE, new ExString(dataMapperType));
		} else {
			// Clearing matters when a field is retyped from Calendar to String: a leftover DM_TYPE
			// would make getFromField still return Calendar.
			field.setPropertyValue(DM_TYPE, null);
		}
		field.setType(new ExString(getFieldType().getName()));
		field.setContainerType(new ExString(getCardinality().name()));

	}

	/**
	 * Hook for a name to store under DM_TYPE. The default null means the field type name alone
	 * identifies the constant.
	 */
	protected java.lang.String getDataMapperType() {
		return null;
	}

}
