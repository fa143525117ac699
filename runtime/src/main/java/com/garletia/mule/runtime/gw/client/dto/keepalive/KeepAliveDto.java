package com.garletia.mule.runtime.gw.client.dto.keepalive;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The keep-alive payload of one API: its gatekeeper state, its policies' deployment states and the entity tag of
 * its contracts (left out for an API that needs no contracts). {@link #eTag()} is a digest of that content, so
 * two payloads of the same state carry the same tag.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"gatekeeper", "policies", "contracts"})
public class KeepAliveDto {

  // One mapper is shared by all instances. It is never reconfigured here, so concurrent eTag()
  // calls can share it.
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final GateKeeperStatusDto gatekeeper;
  private final List<PolicyStatusDto> policies;
  private final String contracts;

  public KeepAliveDto(GateKeeperStatusDto gatekeeper, List<PolicyStatusDto> policies, String contracts) {
    this.gatekeeper = gatekeeper;
    this.policies = policies;
    this.contracts = contracts;
  }

  public GateKeeperStatusDto getGatekeeper() {
    return gatekeeper;
  }

  public List<PolicyStatusDto> getPolicies() {
    return policies;
  }

  public String getContracts() {
    return contracts;
  }

  // Hashes the JSON as written: fixed field order, nulls left out, policies in list order. Equal
  // states give the same 64 hex characters. The method is not named like a getter, so Jackson does
  // not write the tag into the payload it hashes.
  public String eTag() {
    try {
      return DigestUtils.sha256Hex(OBJECT_MAPPER.writeValueAsString(this));
    } catch (JsonProcessingException e) {
      // Unchecked, so callers of eTag() handle no checked exception.
      throw new IllegalStateException("Keep alive payload cannot be written", e);
    }
  }
}
