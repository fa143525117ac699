/*
 * Parameterized tests of the rules NodeSecurityManager.getEncrypter enforces: with a key and FIPS
 * mode it returns an encrypter, a key without FIPS mode or neither setting throws the FIPS-mode
 * IllegalArgumentException, and FIPS mode without a key throws the missing-key one. Every test
 * runs twice: once with the default transformation and once with the transformation system
 * property set to AES/CBC/PKCS5Padding. Each run gets a fresh manager, so settings from one test
 * never reach another.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import static java.lang.System.getProperty;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsNull.notNullValue;

import io.qameta.allure.Description;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.mule.encryption.Encrypter;
import org.mule.tck.junit4.rule.SystemProperty;

@RunWith(Parameterized.class)
public class NodeSecurityManagerTestCase {

  private NodeSecurityManager securityManager;
  private static final String TEST_KEY = "someKey";
  /**
   * True means no transformation property is set, so the default is expected.
   */
  private final boolean isDefaultEncryptionTransformation;

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Rule
  public SystemProperty encryptionTransformation;

  @Parameters(name = "Use default encryption algorithm: {0}")
  public static Collection<Object[]> parameters() {
    return Arrays.asList(new Object[][] {
      {true},
      {false}
    });
  }

  public NodeSecurityManagerTestCase(boolean isDefaultEncryptionTransformation) {
    this.isDefaultEncryptionTransformation = isDefaultEncryptionTransformation;
    // The SystemProperty rule is created only for the non-default run; it sets the property for
    // each test of that run.
    if (!isDefaultEncryptionTransformation) {
      this.encryptionTransformation = new SystemProperty("mule.cluster.network.encryption.transformation", "AES/CBC/PKCS5Padding");
    }
  }

  @Before
  public void setUp() throws Exception {
    securityManager = new NodeSecurityManager();
  }

  @Test
  @Description("Encrypter is created if the key is set and FIPS mode is enabled")
  public void createEncrypterWithKeyAndFips() {
    securityManager.setKey(TEST_KEY);
    securityManager.setFipsEnabled(true);

    final Encrypter encrypter = securityManager.getEncrypter();
    assertThat(encrypter, is(notNullValue()));
    if (isDefaultEncryptionTransformation) {
      // Default transformation expected when the property is absent.
      assertThat(encrypter.getTransformation(), is("AES/GCM/NoPadding"));
    } else {
      // Reads back the same property the rule set, so the manager must honour it.
      assertThat(encrypter.getTransformation(), is(getProperty("mule.cluster.network.encryption.transformation")));
    }
  }

  @Test
  @Description("Exception is thrown if the key is set and FIPS mode is not enabled")
  public void throwExceptionWithKeyAndWithoutFips() {
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(containsString("Cluster network encryption should be used only when in FIPS mode."));

    securityManager.setKey(TEST_KEY);
    securityManager.setFipsEnabled(false);

    securityManager.getEncrypter();
  }

  @Test
  @Description("Exception is thrown when no key is set and FIPS mode is not enabled")
  public void throwExceptionWithoutKeyOrFipsEnabled() {
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(containsString("Cluster network encryption should be used only when in FIPS mode."));

    // No key is set and FIPS mode is off, yet the FIPS message is expected, so the FIPS check is
    // reported even when the key is also missing.
    securityManager.setFipsEnabled(false);

    securityManager.getEncrypter();
  }

  @Test
  @Description("Exception is thrown when no key is set and FIPS mode is enabled")
  public void throwExceptionInFipsWithoutKey() {
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(containsString("Cluster network encryption key must be defined when in FIPS mode."
        + " Define the mule.cluster.network.encryption.key property."));

    securityManager.setFipsEnabled(true);

    securityManager.getEncrypter();
  }

}
