package com.garletia.datamapper.transform.converter;

import java.math.BigDecimal;

import org.aldetec.data.primitive.Decimal;
import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Turns engine decimals, numbers and text into a BigDecimal; null stays null.
 */
public class BigDecimalConverter implements Converter {
    @Override
    public Object convert(Class type, Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        // Engine decimals are unwrapped directly instead of being formatted and parsed again.
        if (value instanceof Decimal) {
            return ((Decimal) value).getBigDecimal();
        }
        try {
            // Surrounding whitespace is dropped first, so " 1.50 " gives 1.50. Empty or blank text
            // fails.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Parse failures are reported as a beanutils ConversionException.
            throw new ConversionException("Not a decimal: " + value, e);
        }
    }
}
