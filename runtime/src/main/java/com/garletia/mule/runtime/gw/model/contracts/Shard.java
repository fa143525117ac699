/*
 * Pairs a shard checksum with its contracts; the list is copied into an unmodifiable list, so
 * later changes to the caller's list do not reach the shard.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Shard {

  private final String checksum;
  private final List<LightweightContract> contracts;

  public Shard(String checksum, List<LightweightContract> contracts) {
    this.checksum = checksum;
    this.contracts = Collections.unmodifiableList(new ArrayList<>(contracts));
  }

  public String checksum() {
    return checksum;
  }

  public List<LightweightContract> contracts() {
    return contracts;
  }
}
