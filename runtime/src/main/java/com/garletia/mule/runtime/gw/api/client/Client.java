package com.garletia.mule.runtime.gw.api.client;

import java.io.Serializable;
import java.util.Objects;

/**
 * An application registered in the platform: client id, secret and name.
 */
public abstract class Client implements Serializable {

  private static final long serialVersionUID = 1L;

  public abstract String id();

  public abstract String secret();

  public abstract String name();

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Compares the secret too: the same id with another secret is a different client.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Client)) {
      return false;
    }
    Client that = (Client) o;
    return Objects.equals(id(), that.id()) && Objects.equals(secret(), that.secret()) && Objects.equals(name(), that.name());
  }

  @Override
  public int hashCode() {
    // Uses the same three values as equals.
    return Objects.hash(id(), secret(), name());
  }

  @Override
  public String toString() {
    // Only id and name appear; the secret never does.
    return "Client{id=" + id() + ", name=" + name() + "}";
  }

  public static class Builder {

    private String id;
    private String secret;
    private String name;

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withSecret(String secret) {
      this.secret = secret;
      return this;
    }

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Client build() {
      return create(this.id, this.secret, this.name);
    }

    /**
     * Made in a static method, so the anonymous class holds no outer instance, only the captured
     * id, secret and name.
     */
    private static Client create(final String id, final String secret, final String name) {
      return new Client() {

        private static final long serialVersionUID = 1L;

        @Override
        public String id() {
          return id;
        }

        @Override
        public String secret() {
          return secret;
        }

        @Override
        public String name() {
          return name;
        }
      };
    }
  }
}
