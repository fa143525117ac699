/*
 * Exercises DefaultFipsSecurityManager.configureFips against JVM-wide security state: the provider
 * list in java.security.Security, the ssl factory-algorithm and keystore.type security properties,
 * and the mule.* system properties that name what to install. setUp saves the first two installed
 * providers and three security properties, then sets the mule.* properties to BouncyCastle FIPS
 * and JSSE values. tearDown clears those properties and puts the saved state back. Tests either
 * keep the BouncyCastle properties, clear them first by calling tearDown, or replace them with IBM
 * class names that are expected to fail. They then inspect provider order, security properties,
 * provider services and the default TLS cipher suites.
 */
package com.garletia.mule.runtime.module.reboot;

import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasSize;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Test case for {@link FipsSecurityManager}.
 */
@Story("Java 11")
@Features({@Feature("Mule runtime in FIPS mode")})
public class FipsSecurityManagerTestCase {

  private static final String IBM_FIPS_PROVIDER = "com.ibm.crypto.fips.provider.IBMJCEFIPS";
  private static final String IBM_JSSE_PROVIDER = "com.ibm.crypto.jsse.provider.IBMJSSEFIPS";
  private static final String BC_FIPS_PROVIDER = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";
  private static final String BC_JSSE_PROVIDER = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";
  private static final String PKIX_ALGORITHM = "PKIX";
  private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
  private static final String BC_FIPS_VALUE_DEFAULT = "BCFIPS";

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  // Ten suites that must all be among the default cipher suites of the default SSLContext once
  // BouncyCastle FIPS is configured. Other suites may be present too.
  private static final String[] FIPS_COMPLIANT_CIPHERS = new String[]{
      "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
      "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
      "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"
  };

  // Provider at position 1 (array index 0) when setUp ran; tearDown re-inserts it there.
  private Provider originalFipsProvider;
  // Provider at position 2 (array index 1) when setUp ran.
  private Provider originalJsseProvider;
  // Holds the value of the ssl.KeyManagerFactory.algorithm security property read in setUp.
  private String originalSslTrustManagerFactoryKey;
  // Holds the value of the ssl.TrustManagerFactory.algorithm security property read in setUp.
  private String originalKeystoreTypeKey;
  // Holds the value of the keystore.type security property read in setUp.
  private String originalFipsValueKey;

  @Before
  public void setUp() {
    // getProviders returns providers in preference order, so indexes 0 and 1 are the two most
    // preferred ones. These are the places the tests below expect configureFips to fill.
    Provider[] originalProviders = Security.getProviders();
    originalFipsProvider = originalProviders[0];
    originalJsseProvider = originalProviders[1];

    originalSslTrustManagerFactoryKey = Security.getProperty("ssl.KeyManagerFactory.algorithm");
    originalKeystoreTypeKey = Security.getProperty("ssl.TrustManagerFactory.algorithm");
    originalFipsValueKey = Security.getProperty("keystore.type");

    // Runs only after the original state is captured, so the saved values are not the ones this
    // test sets.
    setupBouncyCastleProperties();
  }

  @After
  public void tearDown() {
    // Clearing the mule.* properties first means a following test, or a test that calls tearDown
    // itself, starts with no provider configuration.
    System.clearProperty("mule.fips.provider");
    System.clearProperty("mule.jsse.provider");
    System.clearProperty("mule.ssl.KeyManagerFactory.algorithm");
    System.clearProperty("mule.ssl.TrustManagerFactory.algorithm");
    System.clearProperty("mule.keystore.type");
    System.clearProperty("mule.fips.value");

    // insertProviderAt counts positions from 1, so 1 and 2 match the array indexes 0 and 1 read in
    // setUp. It returns -1 and changes nothing if that provider is already installed.
    Security.insertProviderAt(originalFipsProvider, 1);
    Security.insertProviderAt(originalJsseProvider, 2);

    System.setProperty("ssl.KeyManagerFactory.algorithm", originalSslTrustManagerFactoryKey);
    System.setProperty("ssl.TrustManagerFactory.algorithm", originalKeystoreTypeKey);
    System.setProperty("keystore.type", originalFipsValueKey);
  }

  @Test
  @Description("Set BouncyCastle FipsProvider and Jsse Provider, then verify the providers and CIPHERS are FIPS compliant")
  @Issue("W-11178986")
  public void whenConfiguringFipsThenCompliantProvidersAndCiphersAreAvailable() throws Exception{
    // set original methods so we can test with the default provider set
    tearDown();

    DefaultFipsSecurityManager fipsSecurityManager = new DefaultFipsSecurityManager();
    // this will add first bouncy castle FIPS JCA provider and then Bouncy Castle JSSE provider
    fipsSecurityManager.configureFips();
    // this will assert that the JCA provider and JSSE providers are indeed installed in the JVM
    assertCompliantProvidersAndCiphersAreAvailable();
  }

  @Test
  @Description("Check if FIPS providers are configured when providers are specified (eg Bouncy Castle)  in system properties")
  @Issue("W-12060316")
  public void verifyFipsConfigurationWithBouncyCastleProviders() throws Exception{

    DefaultFipsSecurityManager fipsSecurityManager = new DefaultFipsSecurityManager();
    fipsSecurityManager.configureFips();

    // The FIPS provider is expected ahead of the JSSE provider at the top of the list, so their
    // class names are checked at indexes 0 and 1.
    Provider[] providers = Security.getProviders();
    Provider fipsProvider = providers[0];
    Provider jsseProvider = providers[1];

    assertThat(fipsProvider.getClass().getName(), is(BC_FIPS_PROVIDER));
    assertThat(jsseProvider.getClass().getName(), is(BC_JSSE_PROVIDER));
    // PKIX for both factory algorithms and PKCS12 as keystore type mirror the mule.* values set by
    // setupBouncyCastleProperties.
    assertThat(Security.getProperty("ssl.KeyManagerFactory.algorithm"), is(PKIX_ALGORITHM));
    assertThat(Security.getProperty("ssl.TrustManagerFactory.algorithm"), is(PKIX_ALGORITHM));
    assertThat(Security.getProperty("keystore.type"), is(KEYSTORE_TYPE_PKCS12));
  }

  @Test
  @Description("Check if FIPS is configured correctly when no providers are specified in system properties")
  @Issue("W-12060316")
  public void verifyFipsConfigurationWhenNoProvidersSpecified() throws Exception{
    // set original methods so we can test with the default provider set
    tearDown();

    DefaultFipsSecurityManager fipsSecurityManager = new DefaultFipsSecurityManager();
    fipsSecurityManager.configureFips();

    Provider[] providers = Security.getProviders();
    Provider fipsProvider = providers[0];
    Provider jsseProvider = providers[1];

    // Even with no mule.* properties set, the same BouncyCastle classes and security property
    // values as in the previous test are expected.
    assertThat(fipsProvider.getClass().getName(), is(BC_FIPS_PROVIDER));
    assertThat(jsseProvider.getClass().getName(), is(BC_JSSE_PROVIDER));
    assertThat(Security.getProperty("ssl.KeyManagerFactory.algorithm"), is(PKIX_ALGORITHM));
    assertThat(Security.getProperty("ssl.TrustManagerFactory.algorithm"), is(PKIX_ALGORITHM));
    assertThat(Security.getProperty("keystore.type"), is(KEYSTORE_TYPE_PKCS12));
  }

  @Test
  @Description("Verify that and exception is thrown when invalid FIPS  providers are configured")
  @Issue("W-12060316")
  public void verifyFipsConfigurationWhenInvalidProvidersSpecified() throws Exception{
    System.setProperty("mule.fips.provider", IBM_FIPS_PROVIDER);
    System.setProperty("mule.jsse.provider", IBM_JSSE_PROVIDER);

    // Expectations must be registered before the call, because the rule checks the exception that
    // escapes the rest of the method. The ClassNotFoundException cause means the IBM class names
    // are expected not to load here.
    expectedException.expect(FipsSecurityConfigurationException.class);
    expectedException.expectCause(instanceOf(ClassNotFoundException.class));

    DefaultFipsSecurityManager fipsSecurityManager = new DefaultFipsSecurityManager();
    fipsSecurityManager.configureFips();
  }

  // Sets the mule.* system properties to the BouncyCastle FIPS and JSSE provider classes, PKIX for
  // both factory algorithms, the PKCS12 keystore type and the BCFIPS value.
  private void setupBouncyCastleProperties() {
    System.setProperty("mule.fips.provider", BC_FIPS_PROVIDER);
    System.setProperty("mule.jsse.provider", BC_JSSE_PROVIDER);
    System.setProperty("mule.ssl.KeyManagerFactory.algorithm", PKIX_ALGORITHM);
    System.setProperty("mule.ssl.TrustManagerFactory.algorithm", PKIX_ALGORITHM);
    System.setProperty("mule.keystore.type", KEYSTORE_TYPE_PKCS12);
    System.setProperty("mule.fips.value", BC_FIPS_VALUE_DEFAULT);
  }

 private void assertCompliantProvidersAndCiphersAreAvailable() throws Exception {

    // At least two providers must exist before indexes 0 and 1 are read below.
    assertThat(Arrays.asList(Security.getProviders()), hasSize(greaterThanOrEqualTo(2)));
    // first JCA FIPS provider is part of the security providers
    Provider provider = Security.getProviders()[0];
    // Provider names are checked here, unlike the class names compared in the other tests.
    assertThat(provider.getName(), is(BC_FIPS_VALUE_DEFAULT));
    assertAlgorithmsAreAvailableFromProvider(provider,new String[] {"FIPS","PKIX"});
    // validate the JSSE provider is being used
    Provider providerJsse = Security.getProviders()[1];
    assertThat(providerJsse.getName(), is("BCJSSE"));
    assertAlgorithmsAreAvailableFromProvider(providerJsse,new String[] {"TLS","PKIX"});
    // just pick some CIPHERS that are part of the JSSE provider list for FIPS
    SSLContext context = SSLContext.getDefault();
    // The set is used only for membership. hasItems passes when every listed suite is present,
    // whatever else the socket factory enables.
    Set<String> cipherSuiteSet = new HashSet<>(Arrays.asList(context.getSocketFactory().getDefaultCipherSuites()));
    assertThat(cipherSuiteSet,hasItems(FIPS_COMPLIANT_CIPHERS));
  }


  private void assertAlgorithmsAreAvailableFromProvider(Provider provider, String[] algorithms){
    // Collects the algorithm name of each service the provider offers. A name may occur more than
    // once, and hasItems only needs each requested name at least once.
    List<String> availableAlgorithms = provider.getServices()
                                              .stream()
                                              .map(Provider.Service::getAlgorithm)
                                              .collect(Collectors.toList());
    assertThat(availableAlgorithms, hasItems(algorithms));
  }


}
