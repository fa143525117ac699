package com.garletia.datamapper.transform.converter;

import java.net.URI;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Turns a value into a URI from its text; null stays null.
 */
public class UriConverter implements Converter {
    @Override
    public Object convert(Class type, Object value) {
        if (value == null || value instanceof URI) {
            return value;
        }
        try {
            // Unlike the decimal converters, the text is not trimmed. Any parse failure becomes a
            // ConversionException.
            return new URI(value.toString());
        } catch (Exception e) {
            throw new ConversionException("Not a URI: " + value, e);
        }
    }
}
