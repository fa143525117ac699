/*
 * Wraps another ContractRepository and forwards every call to it unchanged. load is the only
 * method that adds work: it passes each loaded contract's client secret to the RuntimeEncrypter
 * and, if that throws GatewayEncryptionException, logs a warning that encrypted contracts are
 * being loaded without a key. The decrypted value is discarded, and the contracts are returned
 * exactly as the wrapped repository gave them.
 */
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.internal.encryption.GatewayEncryptionException;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotEncryptedContractRepository implements ContractRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedContractsRepository.class);
    /**
     * Repository that receives every call; the encrypter is used only by the check in load.
     */
    private final ContractRepository decoratee;
    private final RuntimeEncrypter encrypter;

    public NotEncryptedContractRepository(ContractRepository decoratee, RuntimeEncrypter encrypter) {
        this.decoratee = decoratee;
        this.encrypter = encrypter;
    }

    @Override
    public void store(ApiKey apiKey, Collection<LightweightContract> contracts) {
        decoratee.store(apiKey, contracts);
    }

    @Override
    public void storeSlas(ApiKey apiKey, Collection<Sla> slas) {
        decoratee.storeSlas(apiKey, slas);
    }

    @Override
    public Collection<Sla> loadSlas(ApiKey apiKey) {
        return decoratee.loadSlas(apiKey);
    }

    @Override
    public Set<LightweightContract> load(ApiKey apiKey) {
        Set<LightweightContract> contracts = decoratee.load(apiKey);
        try {
            // forEach stops at the first contract whose secret fails, so one load logs at most one
            // warning however many such contracts there are; other runtime exceptions from decrypt
            // are not caught and reach the caller.
            contracts.stream().forEach(this::checkIfEncrypted);
        } catch (GatewayEncryptionException e) {
            LOGGER.warn("Loading encrypted contracts without giving an encryption key");
        }
        return contracts;
    }

    @Override
    public void delete(ApiKey apiKey) {
        decoratee.delete(apiKey);
    }

    @Override
    public boolean contains(ApiKey apiKey) {
        return decoratee.contains(apiKey);
    }

    @Override
    public boolean containsSla(ApiKey apiKey) {
        return decoratee.containsSla(apiKey);
    }

    @Override
    public void compact() {
        decoratee.compact();
    }

    @Override
    public void dispose() {
        decoratee.dispose();
    }

    @Override
    public void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients) {
        decoratee.storeShard(apiKey, shardId, clients);
    }

    @Override
    public List<LightweightContract> loadShard(ApiKey apiKey, String shardId) {
        return decoratee.loadShard(apiKey, shardId);
    }

    @Override
    public void deleteShard(ApiKey apiKey, String shardId) {
        decoratee.deleteShard(apiKey, shardId);
    }

    @Override
    public void storeShardChecksums(ApiKey apiKey, Map<String, String> checksums) {
        decoratee.storeShardChecksums(apiKey, checksums);
    }

    @Override
    public Map<String, String> loadShardChecksums(ApiKey apiKey) {
        return decoratee.loadShardChecksums(apiKey);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the wrapped repository, so two wrappers with different
        // encrypters compare equal.
        if (o != null && o instanceof NotEncryptedContractRepository) {
            final NotEncryptedContractRepository that = (NotEncryptedContractRepository) o;
            return decoratee.equals(that.decoratee);
        }
        return false;
    }

    private void checkIfEncrypted(LightweightContract contract) {
        // The decrypted secret is thrown away; the call is made only for the
        // GatewayEncryptionException it may raise.
        encrypter.decrypt(contract.client().secret());
    }
}
