/*
 * Checks that every component in the batch config is given the expected location path, including
 * nested routes, the aggregator and its processors. It collects all location strings from the
 * locator and compares them with a fixed list.
 */
package com.garletia.mule.test.batch;

import jakarta.inject.Inject;

import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.util.collection.Collectors;

public class BatchComponentLocationTestCase extends AbstractBatchTestCase {

  @Inject
  private ConfigurationComponentLocator configurationComponentLocator;

  @Override
  protected String getConfigFile() {
    return "batch-component-locator-config.xml";
  }

  @Test
  public void batchComponentLocations() {
    // Only the path strings are compared, collected into an immutable list.
    List<String> componentLocations = configurationComponentLocator.findAllLocations().stream()
        .map(ComponentLocation::getLocation)
        .collect(Collectors.toImmutableList());

    // containsInAnyOrder needs an exact match with no extra or missing locations, though order is
    // free; the reason string prints the actual list when it fails.
    MatcherAssert.assertThat(componentLocations.toString(), componentLocations,
               Matchers.containsInAnyOrder("batchFlow",
                                  "batchFlow/processors/0", "batchFlow/processors/1",
                                  "batchFlow/processors/1/route/0", "batchFlow/processors/1/route/0/route/0",
                                  "batchFlow/processors/1/route/0/route/0/processors/0",
                                  "batchFlow/processors/1/route/0/route/1",
                                  "batchFlow/processors/1/route/0/route/1/aggregator",
                                  "batchFlow/processors/1/route/0/route/1/aggregator/processors/0",
                                  "batchFlow/processors/1/route/1", "batchFlow/processors/1/route/1/processors/0"));
  }
}
