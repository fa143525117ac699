// Stand-in for the older-generation host's org.mule.api.transformer.DataType: called members only.
package org.mule.api.transformer;

/** The Java type of a value. */
public interface DataType<T> {
    Class<?> getType();
    /** True when a value of the given type can be used where this type is expected. */
    boolean isCompatibleWith(DataType dataType);
}
