// Stand-in for the older-generation host's org.mule.api.transformer.TransformerException: called members only.
package org.mule.api.transformer;

import org.mule.api.MuleException;

public class TransformerException extends MuleException {
    private final transient Transformer transformer;
    public TransformerException(Transformer transformer, Throwable cause) { super(cause); this.transformer = transformer; }
    public TransformerException(String message) { super(message); this.transformer = null; }
    public TransformerException(org.mule.config.i18n.Message message) { super(message); this.transformer = null; }
    public TransformerException(org.mule.config.i18n.Message message, Throwable cause) { super(message, cause); this.transformer = null; }
    public Transformer getTransformer() { return transformer; }
    /**
     * Rebuilt from the text with code -1, not the message given.
     */
    public org.mule.config.i18n.Message getI18nMessage() { return new org.mule.config.i18n.Message(getMessage(), -1); }
}
