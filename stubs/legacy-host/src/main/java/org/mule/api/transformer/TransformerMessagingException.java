// Stand-in for the older-generation host's org.mule.api.transformer.TransformerMessagingException: called members only.
package org.mule.api.transformer;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.config.i18n.Message;

/** A transformer's failure while processing an event. */
public class TransformerMessagingException extends MessagingException {
    private final transient Transformer transformer;

    public TransformerMessagingException(Message message, MuleEvent event, Transformer transformer, Throwable cause) {
        super(message, event, cause);
        this.transformer = transformer;
    }

    public Transformer getTransformer() { return transformer; }
}
