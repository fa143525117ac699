/*
 * Decorates another ShardedApiContracts with a ContractRepository keyed by the API key, so the
 * in-memory state can be rebuilt after a restart. Each write method updates the decoratee and the
 * repository, while reads and validation pass straight through to the decoratee. initialise
 * restores state: stored shard data takes precedence over a flat contract list, and stored SLAs
 * are always reloaded. All repository work is synchronized on the repository object, so any calls
 * that lock the same repository instance run one at a time.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class PersistentApiContracts implements ShardedApiContracts {

  private final ShardedApiContracts decoratee;
  private final ApiKey apiKey;
  private final ContractRepository repository;

  public PersistentApiContracts(ApiKey apiKey, ShardedApiContracts decoratee, ContractRepository contractsRepository) {
    this.apiKey = apiKey;
    this.decoratee = decoratee;
    this.repository = contractsRepository;
  }

  @Override
  public void initialise() {
    synchronized (repository) {
      Map<String, String> shardChecksums = repository.loadShardChecksums(apiKey);
      // Shard checksums being present means sharded data was stored; every shard listed in the
      // checksum map is loaded and replayed as one update with no manifest etag.
      if (!shardChecksums.isEmpty()) {
        Map<String, List<LightweightContract>> shardContents = new HashMap<>();
        for (String shardId : shardChecksums.keySet()) {
          shardContents.put(shardId, repository.loadShard(apiKey, shardId));
        }
        ShardContractsUpdate cachedShards = new ShardContractsUpdate(null, shardChecksums, shardContents);
        decoratee.updateShardedContracts(cachedShards);
      } else if (repository.contains(apiKey)) {
        Collection<LightweightContract> contracts = repository.load(apiKey);
        decoratee.updateLightweightContracts(new ArrayList<>(contracts));
      }
      Collection<Sla> storedSlas = repository.loadSlas(apiKey);
      decoratee.updateSlas(new ArrayList<>(storedSlas));
    }
  }

  @Override
  public ApiContracts updateContracts(List<Contract> contracts) {
    synchronized (repository) {
      decoratee.updateContracts(contracts);

      // SLAs are merged by id: stored ones go in first, then each contract's SLA overwrites the
      // entry with the same id, so SLAs absent from this update stay stored. Example: stored ids 1
      // and 2 plus a contract on a changed SLA 2 gives ids 1 and 2, with 2 replaced.
      Map<Integer, Sla> slaMap = new HashMap<>();

      Collection<Sla> storedSlas = repository.loadSlas(apiKey);
      for (Sla sla : storedSlas) {
        slaMap.put(sla.id(), sla);
      }
      for (Contract contract : contracts) {
        if (contract.sla() != null) {
          slaMap.put(contract.sla().id(), contract.sla());
        }
      }

      repository.storeSlas(apiKey, slaMap.values());
      repository.store(apiKey, contracts.stream()
          .map(LightweightContract::fromContract)
          .collect(Collectors.toList()));
    }
    return this;
  }

  @Override
  public ShardedApiContracts updateLightweightContracts(List<LightweightContract> contracts) {
    synchronized (repository) {
      decoratee.updateLightweightContracts(contracts);
      repository.store(apiKey, contracts);
    }
    return this;
  }

  @Override
  public ApiContracts updateSlas(List<Sla> slas) {
    synchronized (repository) {
      decoratee.updateSlas(slas);
      repository.storeSlas(apiKey, slas);
    }
    return this;
  }

  public ApiContracts updateContracts(Contract... contracts) {
    return updateContracts(Arrays.asList(contracts));
  }

  @Override
  public Sla sla(Client client) throws ForbiddenClientException {
    return decoratee.sla(client);
  }

  @Override
  public Sla sla(String clientId) throws ForbiddenClientException {
    return decoratee.sla(clientId);
  }

  @Override
  public Client validate(String clientId, String clientSecret) throws ForbiddenClientException {
    return decoratee.validate(clientId, clientSecret);
  }

  @Override
  public Client validate(String clientId) throws ForbiddenClientException {
    return decoratee.validate(clientId);
  }

  @Override
  public List<Contract> contracts() {
    return decoratee.contracts();
  }

  @Override
  public ShardedApiContracts updateShardedContracts(ShardContractsUpdate update) {
    synchronized (repository) {
      // A no-updates signal still reaches the decoratee, but the repository is left untouched.
      if (!update.hasUpdates()) {
        decoratee.updateShardedContracts(update);
        return this;
      }

      Map<String, String> oldChecksums = repository.loadShardChecksums(apiKey);
      Map<String, String> newChecksums = update.getShardChecksums();

      for (Map.Entry<String, List<LightweightContract>> entry : update.getShardContents().entrySet()) {
        String shardId = entry.getKey();
        String newChecksum = newChecksums.get(shardId);
        String oldChecksum = oldChecksums.get(shardId);

        // Only shards whose checksum changed or is new are written; a null old checksum marks a
        // shard not stored before. Example: old {a:1, b:2} and new {a:1, c:3} writes c, skips a,
        // and the loop below deletes b.
        if (!Objects.equals(newChecksum, oldChecksum)) {
          repository.storeShard(apiKey, shardId, entry.getValue());
        }
      }

      // Shards listed in the old checksums but missing from the new ones are removed from storage.
      for (String oldShardId : oldChecksums.keySet()) {
        if (!newChecksums.containsKey(oldShardId)) {
          repository.deleteShard(apiKey, oldShardId);
        }
      }

      // New checksums are written after the shard contents, so a failed store leaves the old
      // checksum and the shard is written again by the next update.
      repository.storeShardChecksums(apiKey, newChecksums);

      // The in-memory holder is updated last, so an exception from the repository leaves memory on
      // the previous contracts.
      decoratee.updateShardedContracts(update);
    }
    return this;
  }

  @Override
  public Map<String, String> checksums() {
    return decoratee.checksums();
  }

  @Override
  public boolean contractsLoaded() {
    return decoratee.contractsLoaded();
  }

  @Override
  public void dispose() {
    synchronized (repository) {
      // The stored checksum map is read first because it is where this class records shard ids;
      // each shard is deleted, then the flat data, then the decoratee is disposed.
      Map<String, String> shardChecksums = repository.loadShardChecksums(apiKey);
      for (String shardId : shardChecksums.keySet()) {
        repository.deleteShard(apiKey, shardId);
      }
      repository.delete(apiKey);
      decoratee.dispose();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PersistentApiContracts)) {
      return false;
    }
    PersistentApiContracts that = (PersistentApiContracts) o;
    if (!decoratee.equals(that.decoratee)) {
      return false;
    }
    if (!apiKey.equals(that.apiKey)) {
      return false;
    }
    return repository.equals(that.repository);
  }

  @Override
  public int hashCode() {
    int result = decoratee.hashCode();
    result = 31 * result + apiKey.hashCode();
    result = 31 * result + repository.hashCode();
    return result;
  }
}
