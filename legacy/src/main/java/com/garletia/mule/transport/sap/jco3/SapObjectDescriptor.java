/*
 * Value object describing a named object by name, description and type, with a total ordering that
 * sorts by these three fields in that order. Equality is defined through the ordering, and the
 * hash uses the same fields, so equal descriptors share a hash.
 */
package com.garletia.mule.transport.sap.jco3;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.garletia.mule.transport.sap.SapType;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SapObjectDescriptor implements Comparable<SapObjectDescriptor> {

    private String name;
    private String description;
    private SapType type;

    /**
     * All three fields start as null, which the ordering and the type checks both accept.
     */
    public SapObjectDescriptor() {
        this(null, null, null);
    }

    public SapObjectDescriptor(SapType type, String name, String description) {
        this.setType(type);
        this.setName(name);
        this.setDescription(description);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIDoc() {
        return type != null && type.isIDoc();
    }

    public boolean isFunction() {
        return type != null && type.isFunction();
    }

    /**
     * The setter is private, so the type can only be set through the constructor.
     */
    private void setType(SapType type) {
        this.type = type;
    }

    @Override
    public int compareTo(@NotNull SapObjectDescriptor other) {
        // Nulls sort first for each field. For example, a descriptor with a null name sorts before
        // one named "A", whatever their descriptions are.
        Ordering<Comparable<String>> stringOrderingNullsFirst = Ordering.natural().nullsFirst();

        return ComparisonChain
                .start()
                .compare(this.name, other.name, stringOrderingNullsFirst)
                .compare(this.description, other.description, Ordering.natural().nullsFirst())
                .compare(this.type, other.type, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, name, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SapObjectDescriptor other = (SapObjectDescriptor) obj;
        // Two descriptors are equal when all three fields compare equal, including when both have
        // null in the same field.
        return compareTo(other) == 0;
    }

    /**
     * A null name or description prints as "null".
     */
    public String toString() {
        return this.getName() + " (" + this.getDescription() + ")";
    }

}
