package com.garletia.datamapper.transform.converter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * To an enum type: the constant of the value's text. From an enum: the constant's name. Null stays null.
 */
public class EnumConverter implements Converter {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object convert(Class type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.isEnum()) {
            try {
                // Only the exact constant name matches: case and surrounding whitespace count, so
                // "red" does not give RED.
                return Enum.valueOf(type, value.toString());
            } catch (IllegalArgumentException e) {
                throw new ConversionException(value + " is not a constant of " + type.getName(), e);
            }
        }
        // For a non-enum target, an enum gives its name() rather than toString(). Any other value
        // gives its text.
        return value instanceof Enum ? ((Enum) value).name() : value.toString();
    }
}
