package com.garletia.mule.transport.jdbc.transformers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;

/**
 * CSV text (a header line, then one line per row; quoted values may hold the delimiter, doubled quotes and line
 * breaks) to a list of rows, each a map from the header's names to the row's values (empty values become null).
 */
public class CSVToMapsTransformer extends AbstractTransformer
{
    private String delimiter = ",";

    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        // Without an encoding, the bytes are decoded with the platform default charset.
        String text = src instanceof byte[]
                ? (encoding == null ? new String((byte[]) src) : new String((byte[]) src, Charset.forName(encoding)))
                : src.toString();
        List<List<String>> lines = parse(text);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (lines.isEmpty())
        {
            return rows;
        }
        List<String> header = lines.get(0);
        // The first line is the header, so a text with only a header yields an empty list.
        for (List<String> line : lines.subList(1, lines.size()))
        {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < header.size(); i++)
            {
                // Rows shorter than the header get null for the missing columns. Values beyond the
                // header's width are dropped.
                String value = i < line.size() ? line.get(i) : null;
                // With duplicate header names, only the last column's value is kept.
                row.put(header.get(i), value == null || value.isEmpty() ? null : value);
            }
            rows.add(row);
        }
        return rows;
    }

    private List<List<String>> parse(String text)
    {
        List<List<String>> lines = new ArrayList<List<String>>();
        List<String> line = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < text.length())
        {
            char c = text.charAt(i);
            if (quoted)
            {
                // Inside quotes, a doubled quote is one literal quote. For example, "a""b" gives
                // a"b.
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
                {
                    value.append('"');
                    i++;
                }
                else if (c == '"')
                {
                    quoted = false;
                }
                else
                {
                    value.append(c);
                }
            }
            else if (c == '"')
            {
                // A quote starts quoting anywhere in a value, not only at the value's start.
                quoted = true;
            }
            else if (text.startsWith(delimiter, i))
            {
                line.add(value.toString());
                value.setLength(0);
                // This skips the rest of a multi-character delimiter; the i++ below skips its
                // first character.
                i += delimiter.length() - 1;
            }
            else if (c == '\n' || c == '\r')
            {
                // CRLF counts as one line break.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
                {
                    i++;
                }
                // A blank line still yields a one-value line, which becomes a row of nulls.
                line.add(value.toString());
                value.setLength(0);
                lines.add(line);
                line = new ArrayList<String>();
            }
            else
            {
                value.append(c);
            }
            i++;
        }
        // This keeps a last line that has no trailing break. A trailing break does not add an
        // empty row.
        if (value.length() > 0 || !line.isEmpty())
        {
            line.add(value.toString());
            lines.add(line);
        }
        return lines;
    }

    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }
}
