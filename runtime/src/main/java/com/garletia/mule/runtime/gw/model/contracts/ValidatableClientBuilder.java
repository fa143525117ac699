/*
 * Fluent builder for ValidatableClient: each setter returns the builder, and build makes the
 * client.
 */
package com.garletia.mule.runtime.gw.model.contracts;

public interface ValidatableClientBuilder {
    ValidatableClientBuilder withId(String id);
    ValidatableClientBuilder withName(String name);
    ValidatableClientBuilder withSecret(String secret);
    ValidatableClient build();
}
