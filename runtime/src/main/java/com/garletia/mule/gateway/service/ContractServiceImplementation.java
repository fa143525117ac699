/*
 * Looks up API contracts and keeps a record of which APIs need them. contracts delegates to a
 * supplier set through contractSupplier and raises UnknownAPIException when no supplier is set or
 * the supplier finds nothing. track and untrack keep a list of keys and pass the changes to an
 * optional prefetch set through contractPrefetch. Both setters return this for chaining and can be
 * called in any order; until a prefetch is set, tracking only updates the list.
 */
package com.garletia.mule.gateway.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.ApiContractsSupplier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ApiContractsPrefetch;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractServiceImplementation implements ContractService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContractServiceImplementation.class);

    private ApiContractsSupplier apiContractsSupplier;
    private ApiContractsPrefetch apiContractsPrefetch;

    /**
     * Holds one entry per track call, so a key tracked twice appears twice; this acts as a count
     * of the trackers still using each key.
     */
    private final List<ApiKey> apisTrackedForContracts = new ArrayList<>();

    @Override
    public ContractService contractSupplier(ApiContractsSupplier supplier) {
        this.apiContractsSupplier = supplier;
        return this;
    }

    @Override
    public ContractService contractPrefetch(ApiContractsPrefetch prefetch) {
        this.apiContractsPrefetch = prefetch;
        return this;
    }

    @Override
    public ApiContracts contracts(ApiKey apiKey) throws UnknownAPIException {
        // Checked first so that a missing supplier gives UnknownAPIException and not a
        // NullPointerException on the next line.
        checkSupplierNonNull(apiKey);

        return this.apiContractsSupplier.getContracts(apiKey).orElseThrow(() -> new UnknownAPIException("ContractService is not tracking " + apiKey + "."));
    }

    @Override
    public ContractService track(ApiKey key, String trackerDescription) {
        this.apisTrackedForContracts.add(key);
        LOGGER.debug("API {} expects contracts as it is used by {}.", key.id(), trackerDescription);
        // The prefetch is told on every call, including repeat tracks of a key that is already
        // listed.
        Optional.ofNullable(this.apiContractsPrefetch).ifPresent((supplier) -> {
            this.apiContractsPrefetch.contractsRequired(key);
        });
        return this;
    }

    @Override
    public ContractService untrack(ApiKey key, String trackerDescription) {
        if (!this.apisTrackedForContracts.contains(key)) {
            LOGGER.error("Trying to untrack Api: {} that hasn't been tracked.", key);
        } else {
            // remove(Object) drops only the first equal entry: after two tracks of key K, one
            // untrack leaves one K, so the check below finds it and the prefetch is not told.
            this.apisTrackedForContracts.remove(key);
            if (!this.apisTrackedForContracts.contains(key)) {
                Optional.ofNullable(this.apiContractsPrefetch).ifPresent((supplier) -> {
                    this.apiContractsPrefetch.noContractsRequired(key);
                });
                LOGGER.debug("Tracker {} does not need contracts for API {} anymore.", trackerDescription, key.id());
            } else {
                LOGGER.debug("After untrack, tracker {} has still at least one instance that need contracts for API {}.", trackerDescription, key.id());
            }
        }
        return this;
    }

    @Override
    public List<ApiKey> trackedApis() {
        // Returns the internal list itself, so callers see later tracking changes.
        return this.apisTrackedForContracts;
    }

    @Override
    public String getName() {
        return "ContractService";
    }

    private void checkSupplierNonNull(ApiKey apiKey) throws UnknownAPIException {
        if (apiContractsSupplier == null) {
            throw new UnknownAPIException("Cannot lookup " + apiKey + " as there is no ApiContractsSupplier");
        }
    }
}
