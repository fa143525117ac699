package com.garletia.mule.runtime.module.cluster.internal.boot;

import com.garletia.mule.runtime.core.api.util.license.LicenseUtils;
import com.garletia.mule.runtime.core.api.util.license.MuleLicenseException;

/**
 * Check if the cluster capability is included in the valid license.
 *
 */
public class ClusterLicenseCheck {

  private ClusterLicenseCheck() {}

  /**
   * Checks if the clustering entitlement is allowed. Throws a MuleLicenseException otherwise.
   *
   * @throws MuleLicenseException if the license does not include the clustering feature
   */
  public static void checkClusterEntitlement() throws MuleLicenseException {
    // Fails with MuleLicenseException when the "mule-ee" license lacks the "clustering" feature;
    // returns normally otherwise.
    LicenseUtils.getLicenseKey("mule-ee").validateFeature("clustering", "Mule Clustering");
  }
}
