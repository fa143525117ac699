// Stand-in for the older-generation host's org.mule.api.transformer.TransformerException: called members only.
package org.mule.api.transformer;

import org.mule.api.MuleException;

public class TransformerException extends MuleException {
    private final transient Transformer transformer;
    public TransformerException(Transformer transformer, Throwable cause) { super(cause); this.transformer = transformer; }
    public Transformer getTransformer() { return transformer; }
}
