package com.garletia.mule.transport.jdbc.transformers;

import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * The id of the last record of a list of rows (maps): the value under the id field (by default "id"), as the batch
 * manager takes it to complete a batch; -1 (complete without moving on) for an empty list.
 */
public class LastRecordIDTransformer extends AbstractTransformer
{
    private String idField = "id";

    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        // The cast is not checked; a source that is not a list fails here, and a row that is not a
        // map fails at the get below.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) src;
        if (rows.isEmpty())
        {
            // Returned as an Integer, whatever type the id column has.
            return -1;
        }
        // The list order decides which row is last. A row without the idField key gives null.
        return rows.get(rows.size() - 1).get(idField);
    }

    public void setIdField(String idField)
    {
        this.idField = idField;
    }
}
