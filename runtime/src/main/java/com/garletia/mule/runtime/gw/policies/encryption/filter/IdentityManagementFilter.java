/*
 * Accepts a property key only when it equals one of three fixed identity-management names, all
 * built from one shared prefix, so callers can pick those keys out of a policy configuration.
 */
package com.garletia.mule.runtime.gw.policies.encryption.filter;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;

public class IdentityManagementFilter implements Predicate<String> {

  private static final String IDENTITY_MANAGEMENT_PREFIX = "identityManagement";
  private static final String IDENTITY_MANAGEMENT_TOKEN_URL = IDENTITY_MANAGEMENT_PREFIX + "TokenUrl";
  private static final String IDENTITY_MANAGEMENT_CLIENT_ID = IDENTITY_MANAGEMENT_PREFIX + "ClientId";
  private static final String IDENTITY_MANAGEMENT_CLIENT_SECRET = IDENTITY_MANAGEMENT_PREFIX + "ClientSecret";
  private static final List<String> IDENTIFY_MANAGEMENT_PROPERTIES = ImmutableList.of(IDENTITY_MANAGEMENT_TOKEN_URL, IDENTITY_MANAGEMENT_CLIENT_ID, IDENTITY_MANAGEMENT_CLIENT_SECRET);


  @Override
  public boolean test(String key) {
    // Matching uses equals, so it is exact and case-sensitive; the bare prefix or a key with
    // different casing is rejected.
    return IDENTIFY_MANAGEMENT_PROPERTIES.contains(key);
  }

}
