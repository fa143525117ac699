package com.garletia.licm.feature;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Feature set kept in insertion order; features are matched by id.
 */
public class DefaultFeatureSet implements FeatureSet {

  /**
   * Features are equal by id, so adding an id already present keeps the first feature and its
   * name.
   */
  private final Set<Feature> features = new LinkedHashSet<>();

  public void addFeature(Feature feature) {
    features.add(feature);
  }

  @Override
  public boolean hasFeatures() {
    return !features.isEmpty();
  }

  @Override
  public boolean hasFeature(Feature feature) {
    return features.contains(feature);
  }

  @Override
  public Collection<Feature> getFeatures() {
    return Collections.unmodifiableSet(features);
  }

  @Override
  public String toString() {
    // Lists ids only, comma-separated; an empty set gives an empty string.
    return features.stream().map(Feature::getId).collect(Collectors.joining(","));
  }
}
