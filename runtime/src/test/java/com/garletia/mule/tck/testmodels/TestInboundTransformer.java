/*
 * Transformer whose doTransform returns the source object as given and ignores the encoding, so
 * this step leaves the payload unchanged.
 */
package com.garletia.mule.tck.testmodels;

import java.nio.charset.Charset;

import org.mule.runtime.core.api.transformer.AbstractTransformer;
import org.mule.runtime.core.api.transformer.TransformerException;

public class TestInboundTransformer extends AbstractTransformer
{
    protected Object doTransform(Object src, Charset encoding) throws TransformerException
    {
        return src;
    }
}
