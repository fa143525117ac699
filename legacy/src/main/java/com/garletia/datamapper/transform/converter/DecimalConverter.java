package com.garletia.datamapper.transform.converter;

import java.math.BigDecimal;

import org.aldetec.data.primitive.Decimal;
import org.apache.commons.beanutils.Converter;

/**
 * Turns a BigDecimal, number or text into the engine's Decimal; null stays null.
 */
public class DecimalConverter implements Converter {
    private final BigDecimalConverter bigDecimalConverter = new BigDecimalConverter();

    @Override
    public Object convert(Class type, Object value) {
        if (value == null || value instanceof Decimal) {
            return value;
        }
        // Everything else goes through BigDecimalConverter, so its trimming and its
        // ConversionException apply here too.
        return new Decimal((BigDecimal) bigDecimalConverter.convert(BigDecimal.class, value));
    }
}
