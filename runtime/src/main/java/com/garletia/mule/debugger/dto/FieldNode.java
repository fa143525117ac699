/*
 * Holds a single name, fixed at construction and with no setter, in a Serializable form.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;

/**
 * Represents a member of the containing type
 */
public class FieldNode implements Serializable
{
    private static final long serialVersionUID = 1815418100764301457L;

    private String name;

    public FieldNode(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
