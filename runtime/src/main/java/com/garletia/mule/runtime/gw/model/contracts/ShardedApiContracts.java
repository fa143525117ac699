/*
 * Extends ApiContracts with replacing contracts in lightweight form, applying sharded updates and
 * reading the checksum held for each shard.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.ApiContracts;

import java.util.List;
import java.util.Map;

public interface ShardedApiContracts extends ApiContracts {

  ShardedApiContracts updateLightweightContracts(List<LightweightContract> contracts);

  ShardedApiContracts updateShardedContracts(ShardContractsUpdate update);

  Map<String, String> checksums();
}
