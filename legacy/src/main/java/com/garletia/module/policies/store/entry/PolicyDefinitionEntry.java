/*
 * A cache entry holding one or more policy definitions under one key, serializable for the
 * Hazelcast-backed cache.
 */
package com.garletia.module.policies.store.entry;

import com.garletia.module.policies.PolicyDefinition;

import java.io.Serializable;
import java.util.List;

public interface PolicyDefinitionEntry extends Serializable {


  List<PolicyDefinition> getPolicyDefinitions();

  boolean isOnline();

  Serializable getKey();

  boolean allValid();

  String getPolicyNames();

}
