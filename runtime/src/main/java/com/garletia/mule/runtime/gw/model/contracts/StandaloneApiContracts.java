/*
 * Holds an API's client contracts and SLAs in memory. They are filled either by a full replacement
 * that puts every contract into one shard, or by per-shard updates keyed by checksum. Every writer
 * takes one reentrant lock, changes the shard map, then calls rebuildSnapshots, which flattens the
 * shards into unmodifiable client-id and checksum maps published through volatile fields. Readers
 * such as sla, validate and contracts never lock; they read the current snapshot and the
 * concurrent SLA map. Each update that changes data marks contracts as loaded and notifies every
 * listener with the API key.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.NoSla;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.exception.ContractInconsistencyException;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone implementation of shard-aware contracts.
 * <p>
 * This class manages multiple shards internally when using the sharded
 * update approach, and also supports the updateContracts approach.
 * <p>
 * When updateContracts is called, all contracts are placed into a
 * single shard. When updateShardedContracts is called, only the
 * updated shard's contracts are replaced.
 */
public class StandaloneApiContracts implements ShardedApiContracts {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandaloneApiContracts.class);
    /**
     * Shard id used by updateLightweightContracts; that shard carries a null checksum, so it never
     * appears in checksums().
     */
    private static final String DEFAULT_SHARD_ID = "default";

    private final ApiKey key;
    private final List<ApiContractsListener> listeners;

    /**
     * Shard id to shard, written only under writeLock; readers use the snapshots built from it
     * instead.
     */
    private final Map<String, Shard> shards = new HashMap<>();
    /**
     * SLAs by id, concurrent because sla lookups run without the lock; entries are added or
     * overwritten, and only dispose removes them.
     */
    private final Map<Integer, Sla> slas = new ConcurrentHashMap<>();

    // Cached snapshots rebuilt after every contract update (read-optimized)
    private volatile Map<String, LightweightContract> clients = Collections.emptyMap();
    private volatile Map<String, String> checksums = Collections.emptyMap();
    /**
     * Stays false until the first full or effective sharded update, and goes back to false on
     * dispose.
     */
    private volatile boolean contractsLoaded = false;

    /**
     * Must be reentrant because updateContracts holds it while calling updateLightweightContracts,
     * which locks again.
     */
    private final Lock writeLock = new ReentrantLock();

    public StandaloneApiContracts(ApiKey key, List<ApiContractsListener> listeners) {
        this.key = key;
        this.listeners = listeners;
    }

    @Override
    public ApiContracts updateSlas(List<Sla> slas) {
        writeLock.lock();
        try {
            // Merges by id: an SLA with an existing id replaces the old one, and SLAs absent from
            // the list are kept.
            slas.forEach(sla -> this.slas.put(sla.id(), sla));
            return this;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public ShardedApiContracts updateLightweightContracts(List<LightweightContract> contracts) {
        writeLock.lock();
        try {
            // Replaces every shard, including any from sharded updates, with one default shard
            // holding the whole list.
            shards.clear();
            shards.put(DEFAULT_SHARD_ID, new Shard(null, contracts));

            rebuildSnapshots();
            contractsLoaded = true;
            // Listeners run while the lock is still held, after the new snapshot is published.
            listeners.forEach(l -> l.onContractsLoaded(key));
            return this;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public ApiContracts updateContracts(List<Contract> contracts) {
        writeLock.lock();
        try {
            checkNoNulls(contracts);
            for (Contract contract : contracts) {
                // A contract without an SLA registers none, but its lightweight form is still
                // stored below.
                if (contract.sla() != null) {
                    slas.put(contract.sla().id(), contract.sla());
                }
            }
            // SLAs are stored before the contracts are swapped in, so readers of the new snapshot
            // can already find them.
            return updateLightweightContracts(
                    contracts.stream().map(LightweightContract::fromContract).collect(Collectors.toList()));
        } finally {
            writeLock.unlock();
        }
    }

    public ApiContracts updateContracts(Contract... contracts) {
        // Rejects a null array as well as null elements; the list overload then repeats the
        // element check.
        checkNoNulls(contracts);
        return updateContracts(Arrays.asList(contracts));
    }

    // ---- Lock-free read methods (reads volatile snapshots) ----

    @Override
    public Sla sla(Client client) throws ForbiddenClientException {
        var found = findClient(client.id());
        if (found == null) {
            throw noSlaDefinedInApi();
        }
        // A wrong secret raises the same exception as an unknown client, so callers cannot tell
        // the two cases apart.
        if (!found.client().validate(client.id(), client.secret())) {
            throw noSlaDefinedInApi();
        }
        return sla(found.slaId());
    }

    @Override
    public Sla sla(String clientId) throws ForbiddenClientException {
        // Looks up by id only, with no secret check.
        var found = findClient(clientId);
        if (found == null) {
            throw noSlaDefinedInApi();
        }
        return sla(found.slaId());
    }

    @Override
    public Client validate(String clientId, String clientSecret) throws ForbiddenClientException {
        var found = findClient(clientId);
        if (found == null) {
            throw invalidClient();
        }
        if (!found.client().validate(clientId, clientSecret)) {
            throw invalidClient();
        }
        return found.client();
    }

    @Override
    public Client validate(String clientId) throws ForbiddenClientException {
        // Checks only that the id is known, unlike the two-argument overload, which also checks
        // the secret.
        var contract = findClient(clientId);
        if (contract == null) {
            throw invalidClient();
        }
        return contract.client();
    }

    @Override
    public List<Contract> contracts() {
        // Builds fresh Contract objects from the current snapshot on every call; order follows the
        // HashMap, and unknown SLA ids become NoSla.
        List<Contract> result = new ArrayList<>();
        for (LightweightContract contract : clients.values()) {
            result.add(Contract.builder()
                    .withClient(contract.client())
                    .withSla(sla(contract.slaId()))
                    .build());
        }
        return result;
    }

    @Override
    public boolean contractsLoaded() {
        return contractsLoaded;
    }

    // ---- ShardedApiContracts methods ----

    @Override
    public ShardedApiContracts updateShardedContracts(ShardContractsUpdate update) {
        writeLock.lock();
        try {
            // An update without changes returns early, leaving contractsLoaded unchanged and
            // notifying no listener.
            if (!update.hasUpdates()) {
                return this;
            }

            // The checksums map names every shard that should exist afterwards, while the contents
            // map carries contracts only for shards whose data changed. Example: with shards a and
            // b, checksums {b: x2, c: x3} and contents {c: list} remove a, keep b's contracts
            // under x2, and build c from the new list. A default shard from a full update is
            // dropped unless its id is among the checksums.
            var incomingChecksums = update.getShardChecksums();
            var incomingContents = update.getShardContents();

            // Remove shards not present in the incoming checksums
            shards.keySet().removeIf(shardId -> !incomingChecksums.containsKey(shardId));

            // Add/update shards from incoming data
            for (var entry : incomingChecksums.entrySet()) {
                String shardId = entry.getKey();
                String checksum = entry.getValue();

                if (incomingContents.containsKey(shardId)) {
                    // Content changed — replace entire shard
                    shards.put(shardId, new Shard(checksum, incomingContents.get(shardId)));
                } else {
                    // Only checksum changed — update checksum, keep existing contracts
                    Shard existing = shards.get(shardId);
                    // A shard named only in the checksums and not held yet starts empty until its
                    // contents arrive.
                    List<LightweightContract> existingContracts =
                            existing != null ? existing.contracts() : new ArrayList<>();
                    shards.put(shardId, new Shard(checksum, existingContracts));
                }
            }

            // Snapshots are rebuilt once, after all shards have changed, so readers see no
            // partially applied shard set.
            rebuildSnapshots();
            contractsLoaded = true;
            listeners.forEach(l -> l.onContractsLoaded(key));
            return this;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public Map<String, String> checksums() {
        return checksums;
    }

    @Override
    public void dispose() {
        writeLock.lock();
        try {
            // Clears all state without notifying listeners.
            shards.clear();
            slas.clear();
            clients = Collections.emptyMap();
            checksums = Collections.emptyMap();
            contractsLoaded = false;
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        StandaloneApiContracts that = (StandaloneApiContracts) o;
        if (!key.equals(that.key))
            return false;

        // Compares contracts as unordered collections, regardless of how they are split into
        // shards.
        List<Contract> thisContracts = this.contracts();
        List<Contract> thatContracts = that.contracts();
        return thisContracts.size() == thatContracts.size()
                && thisContracts.containsAll(thatContracts)
                && thatContracts.containsAll(thisContracts);
    }

    @Override
    public int hashCode() {
        // Uses only the key, which stays consistent with equals because equal objects always share
        // a key.
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "ApiContracts{key=" + key + ", shards=" + shards.size() + "}";
    }

    // ---- Private helper methods ----

    private Sla sla(Integer id) {
        if (id == null) {
            return new NoSla();
        }
        // An id with no stored SLA yields NoSla rather than an error.
        return slas.getOrDefault(id, new NoSla());
    }

    private LightweightContract findClient(String clientId) {
        return clients.get(clientId);
    }

    private void rebuildSnapshots() {
        Map<String, LightweightContract> rebuiltClients = new HashMap<>();
        Map<String, String> rebuiltChecksums = new HashMap<>();
        for (var entry : shards.entrySet()) {
            // Shards with a null checksum, such as the default one, are left out of the checksum
            // snapshot.
            if (entry.getValue().checksum() != null) {
                rebuiltChecksums.put(entry.getKey(), entry.getValue().checksum());
            }
            for (LightweightContract contract : entry.getValue().contracts()) {
                // Keyed by client id: a client listed more than once keeps the contract visited
                // last, and across shards the HashMap order decides which one that is.
                rebuiltClients.put(contract.client().id(), contract);
            }
        }
        // Each map is published with a single volatile write only after it is fully built.
        clients = Collections.unmodifiableMap(rebuiltClients);
        checksums = Collections.unmodifiableMap(rebuiltChecksums);
    }

    private ForbiddenClientException noSlaDefinedInApi() {
        return new ForbiddenClientException("No Sla defined for client in Api: " + key);
    }

    private ForbiddenClientException invalidClient() {
        // Logged at trace only; the message returned to the caller leaves out the API key.
        LOGGER.trace("Invalid client for Api:" + key);
        return new ForbiddenClientException("Invalid Client");
    }

    private void checkNoNulls(List<Contract> contracts) {
        // A null list and a list with any null element are both rejected before any state changes.
        if (contracts == null || contracts.stream().anyMatch(Objects::isNull)) {
            throw new ContractInconsistencyException("Null contract found");
        }
    }

    private void checkNoNulls(Contract... contracts) {
        if (contracts == null) {
            throw new ContractInconsistencyException("Null contract found");
        }
        checkNoNulls(Arrays.asList(contracts));
    }
}
