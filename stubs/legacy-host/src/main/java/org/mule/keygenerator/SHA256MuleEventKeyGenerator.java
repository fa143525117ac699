// Stand-in for the older-generation host's org.mule.keygenerator.SHA256MuleEventKeyGenerator: called members only.
package org.mule.keygenerator;

import java.io.Serializable;
import java.security.MessageDigest;
import org.mule.api.MuleEvent;
import org.mule.api.MuleEventKeyGenerator;
import org.mule.api.NotSerializableException;

/** Key = SHA-256 of the payload's bytes (a byte[] or String payload; others via toString). */
public class SHA256MuleEventKeyGenerator implements MuleEventKeyGenerator {
    /**
     * Non-byte[] payloads are hashed from String.valueOf; the host hashes the message's bytes as
     * its transformers give them.
     */
    public Serializable generateKey(MuleEvent event) throws NotSerializableException {
        Object payload = event.getMessage().getPayload();
        byte[] bytes = payload instanceof byte[] ? (byte[]) payload : String.valueOf(payload).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new NotSerializableException(e.getMessage());
        }
    }
}
