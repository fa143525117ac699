package com.garletia.mule.transport.jdbc.transformers;

import java.sql.ResultSet;

import org.apache.commons.dbutils.handlers.MapListHandler;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * A result set to a list of rows, each a map from column name (looked up case-insensitively) to value.
 */
public class ResultSetToMapsTransformer extends AbstractTransformer
{
    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        try
        {
            // Reads rows from the result set's current position to its end. This code does not
            // close the result set.
            return new MapListHandler().handle((ResultSet) src);
        }
        catch (Exception e)
        {
            throw new TransformerException(this, e);
        }
    }
}
