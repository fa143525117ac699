package com.garletia.mule.transport.jdbc.transformers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * A list of rows (maps) to CSV text: a header line with the first row's keys, then one line per row. Values holding
 * the delimiter, a quote or a line break are quoted, quotes doubled.
 */
public class MapsToCSVTransformer extends AbstractTransformer
{
    private String delimiter = ",";

    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) src;
        StringBuilder csv = new StringBuilder();
        // An empty list gives empty text, with no header line.
        if (rows.isEmpty())
        {
            return "";
        }
        // Only the first row's keys, in its iteration order, become columns. Keys found only in
        // later rows are dropped, and a missing key gives an empty cell.
        List<String> columns = new ArrayList<String>(rows.get(0).keySet());
        appendLine(csv, new ArrayList<Object>(columns));
        for (Map<String, Object> row : rows)
        {
            List<Object> values = new ArrayList<Object>();
            for (String column : columns)
            {
                values.add(row.get(column));
            }
            appendLine(csv, values);
        }
        return csv.toString();
    }

    private void appendLine(StringBuilder csv, List<Object> values)
    {
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
            {
                csv.append(delimiter);
            }
            String value = values.get(i) == null ? "" : values.get(i).toString();
            // Example: with delimiter ",", the value a"b is written as "a""b".
            if (value.contains(delimiter) || value.contains("\"") || value.contains("\n") || value.contains("\r"))
            {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            csv.append(value);
        }
        // Every line ends with "\n", the last one included.
        csv.append("\n");
    }

    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }
}
