/*
 * Turns a comma-separated text payload into a map keyed by six fixed address column names, pairing
 * each field with the name at the same position; transformMessage casts the payload to String and
 * hands it to toMap.
 */
package com.garletia.mule.test.batch.functional.dataloading;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.transformer.AbstractMessageTransformer;
import org.mule.runtime.core.api.transformer.MessageTransformerException;

/**
 * Transforms a line of text to a Map
 *
 *
 */
public class AddressTransformer extends AbstractMessageTransformer
{

    /**
     * Order matters: field i of the input line is stored under headers[i].
     */
    private static String[] headers = new String[]{"ASSET_LOCATION_STREET_1",
                                                   "ASSET_LOCATION_CITY",
                                                   "ASSET_LOCATION_ZIP",
                                                   "ASSET_LOCATION_STATE",
                                                   "ASSET_LOCATION_COUNTRY",
                                                   "ASSET_LOCATION_COUNTRY_CODE"};

    public Object transformMessage(CoreEvent event, Charset enc) throws MessageTransformerException
    {
        return toMap((String) event.getMessage().getPayload().getValue());
    }


    protected static Map<String, String> toMap(String value)
    {
        // split without a limit drops trailing empty strings, so a line ending in a comma (six
        // fields with an empty last one) yields five values and is rejected below.
        String[] values = value.split(",");
        Map<String, String> map = new HashMap<>();

        // A line with more or fewer than six fields, for example five, is refused as a whole
        // rather than partly mapped.
        if (values.length != headers.length)
        {
            throw new IllegalArgumentException("unexpected format: " + value);
        }

        for (int i = 0; i < headers.length; i++)
        {
            map.put(headers[i], values[i]);
        }
        return map;
    }
}
