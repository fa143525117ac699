/*
 * Forwards every repository call to a wrapped repository and adds one step. The first store or
 * storeShard for each API key runs compact on the whole wrapped repository after the data is
 * written. Keys already handled are remembered in a set, so later stores for them skip compaction.
 */
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Contract Repository decorator that compacts the decorated repository the first time contracts are stored for
 * each API.
 */
public class CompactContractsRepository implements ContractRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompactContractsRepository.class);
    private final ContractRepository decoratee;
    /**
     * API keys that have already triggered a compaction; never cleared, not even by delete or
     * dispose, so a key stored again after deletion does not compact again.
     */
    private final Set<ApiKey> compacted;

    public CompactContractsRepository(ContractRepository decoratee) {
        this.decoratee = decoratee;
        this.compacted = new HashSet<>();
    }

    @Override
    public void store(ApiKey apiKey, Collection<LightweightContract> contracts) {
        // Storing first means compaction runs over data that already includes this API's
        // contracts.
        this.decoratee.store(apiKey, contracts);
        if (!this.compacted.contains(apiKey)) {
            // Compacts all data held by the decoratee, not only this key's.
            this.compact();
            this.compacted.add(apiKey);
        }
    }
    @Override
    public void storeSlas(ApiKey apiKey, Collection<Sla> slas) {
        this.decoratee.storeSlas(apiKey, slas);
    }

    @Override
    public Collection<Sla> loadSlas(ApiKey apiKey) {return this.decoratee.loadSlas(apiKey);}

    @Override
    public Set<LightweightContract> load(ApiKey apiKey) {
        return this.decoratee.load(apiKey);
    }

    @Override
    public void delete(ApiKey apiKey) {
        this.decoratee.delete(apiKey);
    }

    @Override
    public boolean contains(ApiKey apiKey) {
        return this.decoratee.contains(apiKey);
    }

    @Override
    public boolean containsSla(ApiKey apiKey) {return this.decoratee.containsSla(apiKey);}

    @Override
    public void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients) {
        this.decoratee.storeShard(apiKey, shardId, clients);
        // Shares the once-per-key set with store, so whichever of the two runs first for a key
        // does the compaction.
        if (!this.compacted.contains(apiKey)) {
            this.compact();
            this.compacted.add(apiKey);
        }
    }

    @Override
    public List<LightweightContract> loadShard(ApiKey apiKey, String shardId) {
        return this.decoratee.loadShard(apiKey, shardId);
    }

    @Override
    public void deleteShard(ApiKey apiKey, String shardId) {
        this.decoratee.deleteShard(apiKey, shardId);
    }

    @Override
    public void storeShardChecksums(ApiKey apiKey, Map<String, String> checksums) {
        this.decoratee.storeShardChecksums(apiKey, checksums);
    }

    @Override
    public Map<String, String> loadShardChecksums(ApiKey apiKey) {
        return this.decoratee.loadShardChecksums(apiKey);
    }
    
    @Override
    public void compact() {
        this.decoratee.compact();
    }

    @Override
    public void dispose() {
        this.decoratee.dispose();
    }
}
