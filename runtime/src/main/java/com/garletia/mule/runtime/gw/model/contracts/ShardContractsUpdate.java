/*
 * Carries one sharded contracts update: a manifest etag, a checksum per shard id and the contracts
 * of each shard. The public constructor always marks an update as present, while noUpdates builds
 * one with empty maps, which PersistentApiContracts passes to its decoratee without touching
 * storage.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ShardContractsUpdate {

  private final String manifestEtag;
  private final Map<String, String> shardChecksums;
  private final Map<String, List<LightweightContract>> shardContents;
  private final boolean hasUpdates;

  public ShardContractsUpdate(String manifestEtag,
                              Map<String, String> shardChecksums,
                              Map<String, List<LightweightContract>> shardContents) {
    this.manifestEtag = manifestEtag;
    // Both maps are kept by reference, not copied, so callers should not change them after handing
    // them over.
    this.shardChecksums = shardChecksums;
    this.shardContents = shardContents;
    this.hasUpdates = true;
  }

  private ShardContractsUpdate(boolean hasUpdates) {
    this.manifestEtag = "";
    this.shardChecksums = Collections.emptyMap();
    this.shardContents = Collections.emptyMap();
    this.hasUpdates = hasUpdates;
  }

  public static ShardContractsUpdate noUpdates() {
    return new ShardContractsUpdate(false);
  }

  public boolean hasUpdates() {
    return hasUpdates;
  }

  public String getManifestEtag() {
    return manifestEtag;
  }

  public Map<String, String> getShardChecksums() {
    return shardChecksums;
  }

  public Map<String, List<LightweightContract>> getShardContents() {
    return shardContents;
  }

}
