package com.garletia.mule.runtime.module.reboot;

import java.util.Optional;
import java.util.Set;

/**
 * Resolves a {@link DefaultFipsSecurityManager} when the system property {@value #MULE_SECURITY_MODEL_PROPERTY} is
 * {@code fips140-2}, {@code fips140-3} or {@code fips}.
 */
public class DefaultFipsSecurityManagerResolver implements FipsSecurityManagerResolver {

  public static final String MULE_SECURITY_MODEL_PROPERTY = "mule.security.model";
  private static final Set<String> FIPS_SECURITY_MODELS = Set.of("fips140-2", "fips140-3", "fips");

  @Override
  public Optional<FipsSecurityManager> resolve() {
    String securityModel = System.getProperty(MULE_SECURITY_MODEL_PROPERTY);
    // Set.of throws on contains(null), so the null check must stay. Matching is exact and case
    // sensitive, so "FIPS" resolves nothing.
    if (securityModel != null && FIPS_SECURITY_MODELS.contains(securityModel)) {
      return Optional.of(new DefaultFipsSecurityManager());
    }
    return Optional.empty();
  }
}
