package com.garletia.licm.feature;

import java.util.Collection;

/**
 * The entitlements of a license key.
 */
public interface FeatureSet {

  boolean hasFeatures();

  /**
   * Uses Feature equality, which compares ids only.
   */
  boolean hasFeature(Feature feature);

  Collection<Feature> getFeatures();
}
