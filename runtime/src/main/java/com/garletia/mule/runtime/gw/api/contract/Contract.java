package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.client.Client;

import java.io.Serializable;
import java.util.Objects;

/**
 * A client's contract with an API under an SLA.
 */
public class Contract implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Client client;
  private final Sla sla;

  private Contract(Client client, Sla sla) {
    this.client = client;
    this.sla = sla;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Client client() {
    return client;
  }

  public Sla sla() {
    return sla;
  }

  @Override
  public boolean equals(Object o) {
    // Uses Client equals, so the secret matters; sla may be null.
    return o instanceof Contract && Objects.equals(client, ((Contract) o).client) && Objects.equals(sla, ((Contract) o).sla);
  }

  @Override
  public int hashCode() {
    return Objects.hash(client, sla);
  }

  @Override
  public String toString() {
    return "Contract{client=" + client + ", sla=" + sla + "}";
  }

  public static class Builder {

    private Client client;
    /**
     * A contract built without withSla gets NoSla; withSla(null) sets null.
     */
    private Sla sla = new NoSla();

    public Builder withClient(Client client) {
      this.client = client;
      return this;
    }

    public Builder withSla(Sla sla) {
      this.sla = sla;
      return this;
    }

    public Contract build() {
      return new Contract(client, sla);
    }
  }
}
