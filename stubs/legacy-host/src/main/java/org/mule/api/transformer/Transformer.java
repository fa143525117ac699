// Stand-in for the older-generation host's org.mule.api.transformer.Transformer: called members only.
package org.mule.api.transformer;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.processor.MessageProcessor;

public interface Transformer extends MessageProcessor, Initialisable {
    /** Transforms the message; the result is the new payload or a message. */
    Object transform(MuleMessage message) throws TransformerException;
    /** Transforms a payload (or message) with the given output encoding. */
    default Object transform(Object src, String encoding) throws TransformerException {
        // Ignores encoding; the host's method is abstract.
        return transform(src instanceof MuleMessage ? (MuleMessage) src : new org.mule.DefaultMuleMessage(src, null));
    }
}
