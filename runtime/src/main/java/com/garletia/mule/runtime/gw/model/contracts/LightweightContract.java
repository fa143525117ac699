/*
 * Compact, serializable form of a contract that keeps only the validatable client and the SLA id,
 * used for stored and sharded contract data. fromContract converts a full Contract, keeping its
 * client when it is already a ValidatableClient and otherwise copying id, secret and name into a
 * PlainClient.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;

import java.io.Serializable;
import java.util.Objects;

public class LightweightContract implements Serializable {

  private static final long serialVersionUID = -8809988109114929565L;

  // Is linked to a ValidatableClient which can be something as HashedClient or PlainClient
  private final ValidatableClient client;
  // Is a reference to Sla
  private final Integer slaId;

  public LightweightContract(ValidatableClient client, Integer slaId) {
    this.client = client;
    this.slaId = slaId;
  }

  public ValidatableClient client() {
    return client;
  }

  public Integer slaId() {
    return slaId;
  }

  public static LightweightContract fromContract(Contract contract) {
    return new LightweightContract(toValidatableClient(contract.client()), contract.sla().id());
  }

  private static ValidatableClient toValidatableClient(Client client) {
    if (client instanceof ValidatableClient) {
      return (ValidatableClient) client;
    } else {
      // Clients of other types are copied, so the lightweight contract holds no reference to the
      // caller's Client object.
      return new PlainClient(client.id(), client.secret(), client.name());
    }
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LightweightContract)) {
      return false;
    }
    LightweightContract that = (LightweightContract) o;
    return Objects.equals(client, that.client) &&
        Objects.equals(slaId, that.slaId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(client, slaId);
  }
}
