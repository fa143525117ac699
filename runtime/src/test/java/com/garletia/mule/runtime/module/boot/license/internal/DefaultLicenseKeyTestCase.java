/*
 * Checks how DefaultLicenseKey.validateFeature treats feature ids against a mocked license key
 * whose only features are F1 and F2. A listed id passes, an unlisted id throws
 * MuleLicenseException, and an unlisted id passes when the key reports an evaluation license.
 */
package com.garletia.mule.runtime.module.boot.license.internal;

import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.licm.EnterpriseLicenseKey;
import com.garletia.licm.feature.DefaultFeatureSet;
import com.garletia.licm.feature.Feature;
import com.garletia.mule.runtime.module.boot.license.MuleLicenseException;

import org.junit.Before;
import org.junit.Test;

public class DefaultLicenseKeyTestCase {

  private EnterpriseLicenseKey key;
  private DefaultLicenseKey defaultLicenseKey;
  private DefaultFeatureSet featureSet;

  @Before
  public void setUp() {
    key = mock(EnterpriseLicenseKey.class);
    defaultLicenseKey = new DefaultLicenseKey(key);

    featureSet = new DefaultFeatureSet();
    featureSet.addFeature(new Feature("F1", "Feature 1"));
    featureSet.addFeature(new Feature("F2", "Feature 2"));

    // Every test sees F1 and F2 as the only features, so "ZZ" is always missing from the set.
    when(key.getFeatures()).thenReturn(featureSet);
  }

  @Test
  public void validFeature() throws MuleLicenseException {
    defaultLicenseKey.validateFeature("F1", "Feature 1");
  }

  @Test
  public void evaluationLicense() throws MuleLicenseException {
    // With isEvaluation stubbed true, the missing "ZZ" must not throw; the unstubbed mock returns
    // false, which invalidFeature relies on.
    when(key.isEvaluation()).thenReturn(true);

    defaultLicenseKey.validateFeature("ZZ", "z z");
  }

  @Test
  public void invalidFeature() throws MuleLicenseException {
    assertThrows(MuleLicenseException.class,
                 () -> defaultLicenseKey.validateFeature("ZZ", "z z"));
  }
}
