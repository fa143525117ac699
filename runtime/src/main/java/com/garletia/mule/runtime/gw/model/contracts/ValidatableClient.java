package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.client.Client;

import java.util.Objects;

/**
 * A client that validates given credentials against its own id and secret.
 * <p>
 * A client without a secret (null or blank) accepts any secret for its id.
 */
public abstract class ValidatableClient extends Client {

    /**
     * Matches the id only; the secret is ignored.
     */
    public boolean validate(String clientId) {
        return Objects.equals(id(), clientId);
    }

    public boolean validate(String clientId, String secret) {
        if (!Objects.equals(id(), clientId)) {
            return false;
        }

        // A null or blank stored secret accepts any given secret, including null.
        if (secret() == null || secret().isBlank()) {
            return true;
        } else {
            return Objects.equals(secret(), secret);
        }
    }

    public abstract ValidatableClientBuilder toBuilder();
}
