package com.garletia.mule.tck.testmodels;

import java.nio.charset.Charset;

import org.mule.runtime.core.api.transformer.AbstractTransformer;
import org.mule.runtime.core.api.transformer.TransformerException;

/**
 * Appends a fixed string to the string form of the payload; the inbound, outbound and response
 * test transformers pass theirs to the constructor.
 */
public class StringAppendTransformer extends AbstractTransformer
{
    private final String message;

    /**
     * Any separator must be part of message; it is appended as given.
     */
    public StringAppendTransformer(String message)
    {
        this.message = message;
    }

    @Override
    protected Object doTransform(Object src, Charset encoding) throws TransformerException
    {
        // A null source gives "null" followed by the message; the encoding is ignored.
        return src + message;
    }
}
