/*
 * Tests DefaultLicenseProvider.getLicenseKey by handing it a stubbed LicenseManager through an
 * anonymous subclass that overrides getLicenseManager. The mule.testingMode system property
 * decides how a failed validation is handled. Outside testing mode the failure surfaces as a
 * MuleLicenseException. In testing mode an evaluation key comes back and the license interrupter
 * stops a mocked container wrapper. The property is saved in setUp and restored in tearDown so
 * each test starts from the value the JVM had.
 */
package com.garletia.mule.runtime.module.boot.license.internal;

import static java.lang.System.clearProperty;
import static java.lang.System.setProperty;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.Is.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.LicenseKeyException;
import com.garletia.licm.LicenseManager;
import com.garletia.licm.feature.Feature;
import com.garletia.licm.feature.FeatureSet;
import com.garletia.mule.runtime.module.boot.license.LicenseKey;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import io.qameta.allure.Issue;

import org.hamcrest.MatcherAssert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.boot.api.MuleContainerLifecycleWrapper;

@Issue("W-16396511")
public class DefaultLicenseProviderTestCase {

  /**
   * Each test sets or clears this property before creating the provider, so its value at
   * getLicenseKey time picks the branch under test.
   */
  private static final String TESTING_MODE_PROPERTY_NAME = "mule.testingMode";
  public static final String EXPECTED_EXCEPTION_MESSAGE = "Unexpected error on license validation";
  public static final String TEST_PRODUCT = "product";
  private String originalTestingModelPropertyValue;
  private FeatureSet featureSet;
  private EnterpriseLicenseKey licKey;

  @Before
  public void setUp() {
    originalTestingModelPropertyValue = System.getProperty(TESTING_MODE_PROPERTY_NAME);

    featureSet = mock(FeatureSet.class);
    when(featureSet.hasFeatures()).thenReturn(true);
    // Only a Feature whose id is "id" counts as present, so "id" validates and "id2" is rejected.
    when(featureSet.hasFeature(any()))
        .then(inv -> inv.getArgument(0, Feature.class).getId().equals("id"));
    licKey = mock(EnterpriseLicenseKey.class);
    when(licKey.getFeatures()).thenReturn(featureSet);
  }

  @After
  public void tearDown() {
    // System.setProperty throws NullPointerException on a null value, so an originally absent
    // property must be cleared instead.
    if (originalTestingModelPropertyValue == null) {
      clearProperty(TESTING_MODE_PROPERTY_NAME);
    } else {
      setProperty(TESTING_MODE_PROPERTY_NAME, originalTestingModelPropertyValue);
    }
  }

  @Test
  public void testGetLicenseKeyNotTestingMode() throws Exception {
    clearProperty(TESTING_MODE_PROPERTY_NAME);

    LicenseManager licManager = mock(LicenseManager.class);
    when(licManager.validate(TEST_PRODUCT)).thenReturn(licKey);

    // Overriding getLicenseManager swaps in the mock, so validate(TEST_PRODUCT) returns or throws
    // exactly what the test stubbed.
    DefaultLicenseProvider licenseProvider = new DefaultLicenseProvider() {

      @Override
      protected LicenseManager getLicenseManager() throws LicenseKeyException {
        return licManager;
      }
    };

    LicenseKey licenseKey = licenseProvider.getLicenseKey(TEST_PRODUCT);

    // isEvaluation is not stubbed on licKey, so the Mockito default of false is what this
    // assertion expects.
    MatcherAssert.assertThat("license is evaluation", licenseKey.isEvaluationLicense(), is(false));

    MuleLicenseException thrown = assertThrows(MuleLicenseException.class, () -> licenseKey.validateFeature("id2", "name2"));
    // A missing feature is reported with a LicenseKeyException cause and a message naming the
    // rejected id.
    MatcherAssert.assertThat(thrown.getCause(), instanceOf(LicenseKeyException.class));
    MatcherAssert.assertThat(thrown.getMessage(), containsString("License does not permit use of feature 'id2'"));
  }

  @Test
  public void testGetLicenseKeyTestingModeThrowsException() throws Exception {
    setProperty(TESTING_MODE_PROPERTY_NAME, "true");

    final MuleContainerLifecycleWrapper wrapper = mock(MuleContainerLifecycleWrapper.class);
    // A short interruption delay, combined with the 100 ms sleep below, gives the delayed stop on
    // the mocked wrapper time to run before verification.
    MuleLicenseInterrupter.setInterruptionDelay(10);
    MuleLicenseInterrupter.setInterrupterFor(wrapper);

    LicenseManager licManager = mock(LicenseManager.class);
    when(licManager.validate(TEST_PRODUCT)).thenThrow(new LicenseKeyException(EXPECTED_EXCEPTION_MESSAGE));

    DefaultLicenseProvider licenseProvider = new DefaultLicenseProvider() {

      @Override
      protected LicenseManager getLicenseManager() throws LicenseKeyException {
        return licManager;
      }
    };

    // In testing mode the validation failure does not propagate, and a key is returned instead.
    LicenseKey licenseKey = licenseProvider.getLicenseKey(TEST_PRODUCT);

    MatcherAssert.assertThat("license is NOT evaluation", licenseKey.isEvaluationLicense(), is(true));

    // The returned key must accept this feature without throwing.
    licenseKey.validateFeature("id", "name");

    Thread.sleep(100l);

    // The failed validation in testing mode must end with stop(-1) on the registered wrapper.
    verify(wrapper).stop(-1);
  }

  @Test
  public void testGetLicenseKeyNotTestingModeThrowsException() throws Exception {
    clearProperty(TESTING_MODE_PROPERTY_NAME);

    LicenseManager licManager = mock(LicenseManager.class);
    when(licManager.validate(TEST_PRODUCT)).thenThrow(new LicenseKeyException(EXPECTED_EXCEPTION_MESSAGE));

    DefaultLicenseProvider licenseProvider = new DefaultLicenseProvider() {

      @Override
      protected LicenseManager getLicenseManager() throws LicenseKeyException {
        return licManager;
      }
    };

    // Without testing mode the same stubbed failure is rethrown, wrapping the original exception
    // and keeping its message.
    MuleLicenseException thrown =
        assertThrows(MuleLicenseException.class, () -> licenseProvider.getLicenseKey(TEST_PRODUCT));
    MatcherAssert.assertThat(thrown.getCause(), instanceOf(LicenseKeyException.class));
    MatcherAssert.assertThat(thrown.getMessage(), containsString(EXPECTED_EXCEPTION_MESSAGE));
  }

}
