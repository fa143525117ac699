/*
 * Wraps another contract repository so that client identifiers, names and secrets are encrypted
 * before they reach it and decrypted when read back. Each write of whole contracts or shards maps
 * every contract through encryptContract and then hands the new list to the wrapped repository.
 * Each read maps the stored contracts through decryptContract. All other calls pass straight
 * through, including those for SLAs, checksums, deletion, compaction and disposal, and the API key
 * itself is never encrypted.
 */
package com.garletia.mule.runtime.gw.model.contracts.repository;

import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.internal.encryption.GatewayEncryptionException;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypter;
import com.garletia.mule.runtime.gw.model.contracts.LightweightContract;
import com.garletia.mule.runtime.gw.model.contracts.ValidatableClient;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ContractRepository decorator that encrypts contract fields to be persisted.
 * <p></p>
 * Only the client fields of lightweight contracts, whole or in shards, are encrypted and decrypted;
 * SLAs and checksums are passed through unchanged.
 *
 * @see com.garletia.mule.runtime.gw.model.contracts.LightweightContract
 */
public class EncryptedContractsRepository implements ContractRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedContractsRepository.class);

    /**
     * Underlying repository; it only ever receives encrypted client fields through store and
     * storeShard.
     */
    private final ContractRepository decoratee;
    /**
     * The same encrypter serves both directions, so data read back must have been written with a
     * matching encrypter for decryption to succeed.
     */
    private final RuntimeEncrypter encrypter;

    public EncryptedContractsRepository(ContractRepository decoratee, RuntimeEncrypter encrypter) {
        this.decoratee = decoratee;
        this.encrypter = encrypter;
    }

    @Override
    public void store(ApiKey apiKey, Collection<LightweightContract> contracts) {
        // The debug line is skipped for an empty collection, but the empty list is still passed on
        // to the wrapped repository.
        if(contracts.size() > 0)
            LOGGER.debug("{} contracts will be encrypted before storage.", contracts.size());
        // If encrypting any contract throws, the exception leaves this method before the wrapped
        // store is called, so nothing is written.
        List<LightweightContract> encryptedContracts = contracts.stream().map(this::encryptContract).collect(Collectors.toList());
        this.decoratee.store(apiKey, encryptedContracts);
    }
    @Override
    public void storeSlas(ApiKey apiKey, Collection<Sla> slas) {
        this.decoratee.storeSlas(apiKey, slas);
    }

    @Override
    public Collection<Sla> loadSlas(ApiKey apiKey) {return this.decoratee.loadSlas(apiKey);}

    @Override
    public Set<LightweightContract> load(ApiKey apiKey) {
        try {
            LOGGER.debug("Contracts loading and being decrypted.");
            // A single contract that fails to decrypt aborts the whole stream, so the caller gets
            // no partial result.
            return this.decoratee.load(apiKey).stream().map(this::decryptContract).collect(Collectors.toSet());
        } catch (GatewayEncryptionException e) {
            LOGGER.error("Error while trying to decrypt stored contracts. {}.", ExceptionDescriptor.errorMessage(e));
            // The failure is logged and the key is reported as having no contracts, rather than
            // the exception reaching the caller.
            return Collections.emptySet();
        }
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
    public void compact() {
        this.decoratee.compact();
    }

    @Override
    public void dispose() {
        this.decoratee.dispose();
    }

    @Override
    public void storeShard(ApiKey apiKey, String shardId, List<LightweightContract> clients) {
        // Checksums are stored separately by storeShardChecksums and are not recomputed here over
        // the encrypted values.
        this.decoratee.storeShard(apiKey, shardId, clients.stream().map(this::encryptContract).collect(Collectors.toList()));
    }

    @Override
    public List<LightweightContract> loadShard(ApiKey apiKey, String shardId) {
        try {
            // Collecting to a list keeps the stored order, unlike load, which collects into a set.
            return this.decoratee.loadShard(apiKey, shardId).stream().map(this::decryptContract).collect(Collectors.toList());
        } catch (GatewayEncryptionException e) {
            LOGGER.error("Error while trying to decrypt stored contracts. {}.", ExceptionDescriptor.errorMessage(e));
            return Collections.emptyList();
        }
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

    private LightweightContract encryptContract(LightweightContract contract) {
        // toBuilder carries over the client's other fields, and only the id, name and secret are
        // replaced with their encrypted forms.
        ValidatableClient encryptedClient = contract.client().toBuilder()
                .withId(this.encrypter.encrypt(contract.client().id()))
                .withName(this.encrypter.encrypt(contract.client().name()))
                .withSecret(this.encrypter.encrypt(contract.client().secret()))
                .build();

        // The SLA id is copied unchanged, so SLA lookups still match the plain values stored
        // through storeSlas.
        return new LightweightContract(encryptedClient, contract.slaId());
    }

    private LightweightContract decryptContract(LightweightContract contract) {
        // Mirrors encryptContract field for field, so the same three fields must be encrypted on
        // the way in for each decrypt call to find ciphertext.
        ValidatableClient decryptedClient = contract.client().toBuilder()
                .withId(this.encrypter.decrypt(contract.client().id()))
                .withName(this.encrypter.decrypt(contract.client().name()))
                .withSecret(this.encrypter.decrypt(contract.client().secret()))
                .build();

        return new LightweightContract(decryptedClient, contract.slaId());
    }
}
