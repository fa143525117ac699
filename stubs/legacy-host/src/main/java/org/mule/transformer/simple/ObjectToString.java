// Stand-in for the older-generation host's org.mule.transformer.simple.ObjectToString: called members only.
package org.mule.transformer.simple;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;

/** Text of a value: bytes and streams are read as UTF-8, other values give their toString(). */
public class ObjectToString {
    public Object transform(Object src) throws TransformerException {
        if (src instanceof byte[]) return new String((byte[]) src, StandardCharsets.UTF_8);
        if (src instanceof InputStream) {
            try (InputStream in = (InputStream) src) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new TransformerException(MessageFactory.createStaticMessage("Cannot read stream"), e);
            }
        }
        return String.valueOf(src);
    }
}
