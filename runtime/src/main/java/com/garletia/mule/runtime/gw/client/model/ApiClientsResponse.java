package com.garletia.mule.runtime.gw.client.model;

import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;

import java.util.Collections;
import java.util.List;

/**
 * The clients of an API and the entity tag of that list; without updates (the platform answered "not modified"
 * to the tag sent) the list is empty and the tag unchanged.
 */
public class ApiClientsResponse {

  private final String contractsEntityTag;
  private final List<ApiClientDto> clients;
  private final boolean hasUpdates;

  /**
   * hasUpdates is passed in, not derived from the list. Updates with an empty list mean the API
   * now has no clients.
   */
  public ApiClientsResponse(String contractsEntityTag, List<ApiClientDto> clients, boolean hasUpdates) {
    this.contractsEntityTag = contractsEntityTag;
    // A null list becomes an immutable empty one, so getClients() never returns null and callers
    // cannot add to it.
    this.clients = clients == null ? Collections.emptyList() : clients;
    this.hasUpdates = hasUpdates;
  }

  public String getContractsEntityTag() {
    return contractsEntityTag;
  }

  public List<ApiClientDto> getClients() {
    return clients;
  }

  public boolean hasUpdates() {
    return hasUpdates;
  }
}
