/*
 * Overwrites a field's value through reflection for tests, built fluently. A factory fixes the
 * field name, in() sets the target object and with() performs the write, so in() must be called
 * before with().
 */
package com.garletia.mule.runtime.gw.reflection;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Helper for easy overriding variables through reflection.
 * <p/>
 * Very very very unsafe.
 */
public class VariableOverride {

    private String variableName;
    private Object object;

    private VariableOverride(String variableName) {
        this.variableName = variableName;
    }

    public static VariableOverride overrideLogger() {
        return new VariableOverride("LOGGER");
    }

    public static VariableOverride overrideVariable(String variableName) {
        return new VariableOverride(variableName);
    }

    public VariableOverride in(Object object) {
        this.object = object;
        return this;
    }

    public VariableOverride with(Object newVariable) {
        int DOT_SIZE = 1;
        Object effectiveObject = this.object;
        String effectiveVariable = variableName;
        try {
            // For a path such as "config.timeout", Inspector reads config from the target, and
            // timeout is then written on that value. Without a dot the target itself is written.
            int lastDotIndex = variableName.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                effectiveVariable = variableName.substring(lastDotIndex + DOT_SIZE);
                String innerPath = variableName.substring(0, lastDotIndex);
                effectiveObject = new Inspector(effectiveObject).read(innerPath);
            }

            Field effectiveField = FieldUtils.getField(effectiveObject.getClass(), effectiveVariable, true);

            // The final modifier is cleared first so that final fields can also be written.
            FieldUtils.removeFinalModifier(effectiveField);
            FieldUtils.writeField(effectiveField, effectiveObject, newVariable, true);
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }

    }
}
