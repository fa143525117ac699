/*
 * Reads or checks another object's fields through reflection for tests. It can match a field by
 * type and value, or follow a dotted path of field names from the wrapped object.
 */
package com.garletia.mule.runtime.gw.reflection;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class Inspector {

    private final Object object;

    public Inspector(Object object) {
        this.object = object;
    }

    /**
     * Only fields declared by the runtime class are scanned. Only the first field whose type
     * accepts the variable is compared by equals.
     */
    public Inspector assertContains(Object variable) throws IllegalAccessException {
        for (Field field : object.getClass().getDeclaredFields()) {
            if (field.getType().isAssignableFrom(variable.getClass())) {
                field.setAccessible(true);
                if (!variable.equals(field.get(object)))
                    throw new IllegalArgumentException("Object contains variable of same type but different value.");

                return this;
            }
        }
        throw new IllegalArgumentException("Variable " + variable + " was not found in object " + object);
    }

    public <T> T read(String variableName) {
        return read(variableName, false);
    }
    
    public <T> T readNullSafe(String variableName) {
        return read(variableName, true);
    }

    private <T> T read(String variableName, boolean nullSafe) {
        // A path such as "a.b" reads field a of the wrapped object, then field b of that value. In
        // null-safe mode, a null reached before a further name ends the walk with null.
        String[] allNestedVariables = variableName.split("\\.");
        Object pivot = this.object;
        try {
            for (String pivotsVariable : allNestedVariables) {
                if (pivot == null && nullSafe) {
                    return null;
                }
                Field field = ReflectionUtils.findField(pivot.getClass(), pivotsVariable);
                field.setAccessible(true);
                pivot = field.get(pivot);
            }
            return (T) pivot;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }
}
