/*
 * Converts a String payload into the matching ColumnPath._Fields constant for Mule. The
 * constructor registers String as the source type and the enum as the return class so discovery
 * can select it, and doTransform does the lookup.
 */
package org.apache.cassandra.thrift.transformers;

import org.apache.cassandra.thrift.ColumnPath;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * @see org.apache.cassandra.thrift.ColumnPath._Fields.class
 */
public class ColumnPath_FieldsEnumTransformer extends AbstractTransformer
        implements DiscoverableTransformer {
    /**
     * Priority reported to Mule's transformer discovery; it starts at 1 and can be changed through
     * the setter.
     */
    private int weighting = 1;

    public ColumnPath_FieldsEnumTransformer() {
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnClass(ColumnPath._Fields.class);
        setName("ColumnPath_FieldsEnumTransformer");
    }

    protected Object doTransform(Object src, String encoding)
            throws TransformerException {

        // Set by Enum.valueOf, which needs the exact constant name, case included. An unknown name
        // throws IllegalArgumentException, a null src throws NullPointerException, and a
        // non-String src fails the cast with ClassCastException.
        ColumnPath._Fields result;

        /*  convert from a String value to an enum  */
        result = Enum.valueOf(ColumnPath._Fields.class,
                (String)src);
        return result;
    }

    public int getPriorityWeighting() {
        return weighting;
    }

    public void setPriorityWeighting(int weighting) {
        this.weighting = weighting;
    }
}
