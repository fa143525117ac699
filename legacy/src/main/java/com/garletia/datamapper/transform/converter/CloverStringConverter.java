/*
 * Beanutils converter that wraps a value's toString in a new CloverString whatever the target type
 * is, and leaves null as null.
 */
package com.garletia.datamapper.transform.converter;

import org.apache.commons.beanutils.Converter;
import org.aldetec.util.string.CloverString;

public class CloverStringConverter implements Converter {
    @Override
    public Object convert(Class type, Object value) {
        return value == null ? null : new CloverString(value.toString());
    }
}
