/*
 * Argument type for a Java object whose id is always "object". When no Java type name is set, the
 * label falls back to a fixed text, and toString shows that label.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

/**
 * Java object input argument type
 */
public class ObjectArgumentType implements IArgumentType {

    public static final String OBJECT_ARGUMENT_ID = "object";

    private String javaType;

    public ObjectArgumentType() {}

    public ObjectArgumentType(String javaType) {
        this.javaType = javaType;
    }

    @Override
    public String getTypeId() {
        return OBJECT_ARGUMENT_ID;
    }

    @Override
    public String getLabel() {
        // A null Java type yields "Object (MEL Only)"; otherwise the type name itself is the
        // label.
        return getJavaType() == null ? "Object (MEL Only)" : getJavaType();
    }

    @Override
    public String getJavaType() {
        return javaType;
    }

    public void setJavaType(String javaType) {
        this.javaType = javaType;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
