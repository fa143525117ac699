// Stand-in for the older-generation host's org.mule.api.transformer.MessageTransformer: called members only.
package org.mule.api.transformer;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

/** A transformer that works against the current event. */
public interface MessageTransformer extends Transformer {
    Object transform(Object src) throws TransformerException;

    default Object transform(MuleMessage message) throws TransformerException { return transform((Object) message); }

    Object transform(Object src, MuleEvent event) throws TransformerMessagingException;

    Object transform(Object src, String encoding, MuleEvent event) throws TransformerMessagingException;
}
