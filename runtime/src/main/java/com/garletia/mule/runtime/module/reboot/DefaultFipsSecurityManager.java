/*
 * Registers a FIPS provider and a JSSE provider at the top of the JVM-wide java.security provider
 * list, then sets the default key manager, trust manager and keystore type security properties.
 * Each provider class name and value can be overridden by a mule.-prefixed system property;
 * otherwise the BouncyCastle FIPS defaults declared here are used. configureFips sets up the
 * providers before the algorithm properties. A reflective failure while loading or constructing a
 * provider is wrapped in FipsSecurityConfigurationException, so the properties are left unset.
 */
package com.garletia.mule.runtime.module.reboot;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.Security;

/**
 * Implementation of {@link FipsSecurityManager} that can be parametrized. Has support for hybrid entropy pools.
 */
public class DefaultFipsSecurityManager implements FipsSecurityManager {

  private static final String SYSTEM_PROPERTY_PREFIX = "mule.";
  private static final String MULE_SECURITY_PROVIDER_PROPERTY = "mule.security.provider";
  private static final String MULE_SECURITY_PROVIDER_ENABLE_HYBRID_DRBG = "mule.security.provider.enableHybridDrbg";
  private static final String FIPS_KEY = "fips";
  public static final String FIPS_VALUE_DEFAULT = "BCFIPS";
  public static final String FIPS_PROVIDER_KEY = SYSTEM_PROPERTY_PREFIX + "fips.provider";
  public static final String JSSE_PROVIDER_KEY = SYSTEM_PROPERTY_PREFIX + "jsse.provider";
  public static final String MULE_SSL_KEY_MANAGER_FACTORY_ALGORITHM_KEY =
      SYSTEM_PROPERTY_PREFIX + "ssl.KeyManagerFactory.algorithm";
  public static final String MULE_SSL_TRUST_MANAGER_FACTORY_ALGORITHM_KEY =
      SYSTEM_PROPERTY_PREFIX + "ssl.TrustManagerFactory.algorithm";
  public static final String MULE_KEYSTORE_TYPE_KEY =
      SYSTEM_PROPERTY_PREFIX + "keystore.type";
  public static final String MULE_FIPS_VALUE_KEY = SYSTEM_PROPERTY_PREFIX + "fips.value";
  public static final String DEFAULT_FIPS_PROVIDER = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";

  /**
   * Passed as the only constructor argument of the FIPS provider when hybrid DRBG is enabled, so
   * the provider class then needs a public String constructor.
   */
  private static final String FIPS_CONFIG_HYBRID_ENTROPY_POOL = "C:HYBRID;ENABLE{ALL};";
  public static final String DEFAULT_JSSE_PROVIDER = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";
  public static final String KEY_MANAGER_FACTORY_ALGORITHM_KEY = "ssl.KeyManagerFactory.algorithm";
  public static final String DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM_VALUE = "PKIX";
  public static final String KEYSTORE_TYPE_KEY = "keystore.type";
  public static final String DEFAULT_KEYSTORE_TYPE_VALUE = "BCFKS";
  private static final String LEGACY_SUN_JSSE_PROVIDER = "com.sun.net.ssl.internal.ssl.Provider";
  public static final String TRUST_MANAGER_FACTORY_ALGORITHM_KEY = "ssl.TrustManagerFactory.algorithm";
  private static final String SUN_JSSE_PROVIDER = "SunJSSE";

  @Override
  public void configureFips() throws FipsSecurityConfigurationException {
    try {
      configureSecurityManager();
    } catch (ReflectiveOperationException e) {
      throw new FipsSecurityConfigurationException(e);
    }
    setSecurityAlgorithm();
  }

  private void configureSecurityManager() throws ReflectiveOperationException {
    Provider fipsProvider = createFipsProvider();
    // Position 1 puts the FIPS provider ahead of every provider already installed.
    // insertProviderAt shifts existing entries down, and returns -1 without moving anything if a
    // provider with that name is already present.
    Security.insertProviderAt(fipsProvider, 1);
    Provider jsseProvider = createJsseProvider();
    // Goes directly after the FIPS provider, ahead of the JDK's own providers.
    Security.insertProviderAt(jsseProvider, 2);

    // Security.getProvider returns null when no provider has the name, so each branch below is
    // skipped on a JVM that lacks it.
    Provider sunJsseProvider = Security.getProvider(SUN_JSSE_PROVIDER);
    Provider sunJsseProviderLegacy = Security.getProvider(LEGACY_SUN_JSSE_PROVIDER);
    if (sunJsseProvider != null) {
      Security.removeProvider(SUN_JSSE_PROVIDER);
    }
    if (sunJsseProviderLegacy != null) {
      sunJsseProviderLegacy.setProperty(FIPS_VALUE_DEFAULT, "");
    }
  }

  public static Provider createJsseProvider() throws ReflectiveOperationException {
    // Loaded by name from mule.jsse.provider or the default and built through its public
    // no-argument constructor. A missing class or constructor surfaces as
    // ReflectiveOperationException.
    Class<?> classDef = Class.forName(System.getProperty(JSSE_PROVIDER_KEY, DEFAULT_JSSE_PROVIDER));
    Constructor<?> constructor = classDef.getConstructor();
    Provider jsseProvider = (Provider) constructor.newInstance();
    // The "fips" property takes mule.fips.value, defaulting to "BCFIPS".
    jsseProvider.setProperty(FIPS_KEY, System.getProperty(MULE_FIPS_VALUE_KEY, FIPS_VALUE_DEFAULT));
    return jsseProvider;
  }

  public static Provider createFipsProvider() throws ReflectiveOperationException {
    Class<?> classDef = Class.forName(System.getProperty(FIPS_PROVIDER_KEY, DEFAULT_FIPS_PROVIDER));
    // Hybrid DRBG is on by default. Boolean.valueOf treats any value other than "true" (ignoring
    // case) as false, so "yes" selects the no-argument constructor.
    String muleSecurityProviderEnableHybridDrbg = System.getProperty(MULE_SECURITY_PROVIDER_ENABLE_HYBRID_DRBG, "true");
    if (!Boolean.valueOf(muleSecurityProviderEnableHybridDrbg)) {
      return (Provider) classDef.getConstructor().newInstance();
    } else {
      return (Provider) classDef.getConstructor(String.class).newInstance(FIPS_CONFIG_HYBRID_ENTROPY_POOL);
    }
  }

  private void setSecurityAlgorithm() {
    Security.setProperty(KEY_MANAGER_FACTORY_ALGORITHM_KEY,
                         System.getProperty(MULE_SSL_KEY_MANAGER_FACTORY_ALGORITHM_KEY,
                                            DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM_VALUE));
    // The trust manager algorithm defaults to the same "PKIX" value as the key manager algorithm.
    Security.setProperty(TRUST_MANAGER_FACTORY_ALGORITHM_KEY,
                         System.getProperty(MULE_SSL_TRUST_MANAGER_FACTORY_ALGORITHM_KEY,
                                            DEFAULT_KEY_MANAGER_FACTORY_ALGORITHM_VALUE));
    Security.setProperty(KEYSTORE_TYPE_KEY,
                         System.getProperty(MULE_KEYSTORE_TYPE_KEY, DEFAULT_KEYSTORE_TYPE_VALUE));
  }
}
