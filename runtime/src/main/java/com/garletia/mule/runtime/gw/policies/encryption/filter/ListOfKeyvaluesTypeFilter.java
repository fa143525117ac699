/*
 * Accepts a policy property only when its type is exactly "keyvalues" and it allows multiple
 * values.
 */
package com.garletia.mule.runtime.gw.policies.encryption.filter;

import com.google.common.collect.ImmutableList;
import com.garletia.mule.runtime.gw.model.PolicyProperty;

import java.util.List;
import java.util.function.Predicate;

public class ListOfKeyvaluesTypeFilter implements Predicate<PolicyProperty> {

  private static final List<String> VALID_MAPS = ImmutableList.of("keyvalues");

  @Override
  public boolean test(PolicyProperty policyProperty) {
    // The type check runs first, so getAllowMultiple is only consulted for keyvalues-typed
    // properties.
    return VALID_MAPS.contains(policyProperty.getType()) && policyProperty.getAllowMultiple();
  }

}
