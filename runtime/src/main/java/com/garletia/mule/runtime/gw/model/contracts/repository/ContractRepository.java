package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.runtime.api.lifecycle.Disposable;

/**
 * Central interface for contract storage.
 * <p>
 * Lightweight contracts are stored per Api, either as a whole or split into shards,
 * while SLAs are stored separately.
 */
public interface ContractRepository extends Disposable {
    /**
     * Whole-Api operations: store, load, delete and contains act on all contracts of one Api key
     * at once. SLAs have their own store, load and contains.
     */
    void store(ApiKey apiKey, Collection<LightweightContract> contracts);
    void storeSlas(ApiKey apiKey, Collection<Sla> slas);
    Set<LightweightContract> load(ApiKey apiKey);
    void delete(ApiKey apiKey);
    boolean contains(ApiKey apiKey);
    Collection<Sla> loadSlas(ApiKey apiKey);
    boolean containsSla(ApiKey apiKey);
    /**
     * CompactContractsRepository calls this after the first store or storeShard for each Api key.
     */
    void compact();
    /**
     * Store contracts for a single shard.
     *
     * @param apiKey the API key
     * @param shardId the shard identifier
     * @param clients the lightweight contracts in this shard
     */
    void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients);

    /**
     * Load contracts for a single shard.
     *
     * @param apiKey the API key
     * @param shardId the shard identifier
     * @return the lightweight contracts in this shard
     */
    List<LightweightContract> loadShard(ApiKey apiKey, String shardId);

    /**
     * Delete a single shard's data.
     *
     * @param apiKey the API key
     * @param shardId the shard identifier
     */
    void deleteShard(ApiKey apiKey, String shardId);

    /**
     * Store shard checksums for an API key.
     *
     * @param apiKey the API key
     * @param checksums map of shardId -> checksum
     */
    void storeShardChecksums(ApiKey apiKey, Map<String, String> checksums);

    /**
     * Load shard checksums for an API key.
     *
     * @param apiKey the API key
     * @return map of shardId -> checksum
     */
    Map<String, String> loadShardChecksums(ApiKey apiKey);
}
