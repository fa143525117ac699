/*
 * Runs the shared caching-strategy tests against the configuration resource returned below.
 */
package com.garletia.mule.test.cache.integration;

import io.qameta.allure.Feature;

@Feature("Cache scope")
public class DefaultCachingStrategyTestCase extends AbstractCachingStrategyTestCase {

  @Override
  protected String getCachingStrategyConfigResource() {
    return "integration/default-caching-strategy-config.xml";
  }
}
