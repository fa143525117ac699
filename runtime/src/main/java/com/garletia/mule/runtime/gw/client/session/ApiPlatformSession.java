package com.garletia.mule.runtime.gw.client.session;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.metadata.ApiPlatformSessionMetadata;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.contracts.ClientFactory;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.ShardContractsUpdate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One round of requests to the API platform (a poll over every API): each call goes through the client and its
 * status code is kept, so {@link #metadata()} tells the backoff how the platform answered this round.
 */
public class ApiPlatformSession {

  private final ApiPlatformClient client;
  private final ClientFactory clientFactory;
  /**
   * Kept in the order requests finish. Both add and metadata lock on this list, so requests that
   * finish on different threads are each recorded once and a snapshot never sees a half-added
   * entry.
   */
  private final List<Integer> statusCodes = new ArrayList<>();

  public ApiPlatformSession(ApiPlatformClient client, ClientFactory clientFactory) {
    this.client = client;
    this.clientFactory = clientFactory;
  }

  /**
   * A tracked API: only what changed since its tracking info's entity tag.
   */
  public ApiResponse getApi(Api api) {
    // The tracking info is passed through so the client can ask only for changes since that entity
    // tag.
    return record(() -> client.getApi(api.getKey().id(), api.getTrackingInfo()));
  }

  /**
   * An API not tracked yet: all of it.
   */
  public ApiResponse getApi(ApiKey apiKey) {
    // A null tracking info means there is no entity tag, so the whole API is requested.
    return record(() -> client.getApi(apiKey.id(), null));
  }

  public ApiClientsResponse getApiClients(String organizationId, String environmentId, Long apiId, String entityTag) {
    return record(() -> client.getApiClients(organizationId, environmentId, apiId, entityTag));
  }

  /**
   * The changed shards of the API's clients, their clients made by the client factory; no updates when the
   * platform answers that nothing changed.
   */
  public ShardContractsUpdate getApiClientsWithSharding(String organizationId, String environmentId, Long apiId,
                                                        String entityTag, Map<String, String> checksums) {
    ApiPlatformClient.ShardedClients sharded =
        record(() -> client.getApiClientsWithSharding(organizationId, environmentId, apiId, entityTag, checksums));
    // The client returns null when nothing changed. record has already counted that call as 200,
    // so an unchanged round still counts as a successful request.
    if (sharded == null) {
      return ShardContractsUpdate.noUpdates();
    }
    // LinkedHashMap keeps the shards in the order the client returned them.
    Map<String, List<LightweightContract>> contents = new LinkedHashMap<>();
    sharded.getClients().forEach((shard, clients) -> {
      List<LightweightContract> contracts = new ArrayList<>();
      for (ApiClientDto dto : clients) {
        // Clients without an id are dropped. A shard whose clients all lack ids still appears,
        // with an empty list, so it is still reported.
        if (dto.getId() != null) {
          contracts.add(new LightweightContract(clientFactory.create(dto.getId(), dto.getSecret(), dto.getName()),
                                                dto.getSlaTierId().orElse(0)));
        }
      }
      contents.put(shard, contracts);
    });
    return new ShardContractsUpdate(sharded.getManifestEtag(), sharded.getChecksums(), contents);
  }

  /**
   * The keep-alive of an API, with its state and the entity tag of the last state the platform got.
   */
  public void activateEndpoint(String organizationId, String environmentId, Long apiId, KeepAliveDto payload,
                               String keepAliveEntityTag) {
    record(() -> {
      client.activateEndpoint(organizationId, environmentId, apiId, payload, keepAliveEntityTag);
      // The request has no result. Returning null only fits it to Supplier, and the call is still
      // recorded.
      return null;
    });
  }

  public SessionMetadata metadata() {
    synchronized (statusCodes) {
      // The metadata constructor copies the list while the lock is held, so requests that finish
      // later do not change a snapshot already taken.
      return new ApiPlatformSessionMetadata(statusCodes);
    }
  }

  /**
   * Any request that returns normally is recorded as 200, whatever code the platform sent. Only an
   * HttpResponseException records its own code before it is rethrown. Any other exception records
   * nothing and propagates.
   */
  private <T> T record(Supplier<T> request) {
    try {
      T result = request.get();
      add(200);
      return result;
    } catch (HttpResponseException e) {
      add(e.statusCode());
      throw e;
    }
  }

  private void add(int statusCode) {
    synchronized (statusCodes) {
      statusCodes.add(statusCode);
    }
  }
}
