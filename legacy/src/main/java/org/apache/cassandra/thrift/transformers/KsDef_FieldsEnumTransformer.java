/*
 * Converts a String payload into the matching KsDef._Fields constant. The constructor declares
 * String as the source and the enum as the return class so Mule can discover it, and doTransform
 * does the lookup.
 */
package org.apache.cassandra.thrift.transformers;

import org.apache.cassandra.thrift.KsDef;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * @see org.apache.cassandra.thrift.KsDef._Fields.class
 */
public class KsDef_FieldsEnumTransformer extends AbstractTransformer
        implements DiscoverableTransformer {
    /**
     * Weighting handed to Mule discovery through getPriorityWeighting; it defaults to 1.
     */
    private int weighting = 1;

    public KsDef_FieldsEnumTransformer() {
        registerSourceType(DataTypeFactory.create(String.class));
        setReturnClass(KsDef._Fields.class);
        setName("KsDef_FieldsEnumTransformer");
    }

    /**
     * src is cast to String, so a non-String payload throws ClassCastException. Enum.valueOf then
     * needs the exact, case-sensitive constant name and throws IllegalArgumentException when none
     * matches.
     */
    protected Object doTransform(Object src, String encoding)
            throws TransformerException {

        KsDef._Fields result;

        /*  convert from a String value to an enum  */
        result = Enum.valueOf(KsDef._Fields.class,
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
