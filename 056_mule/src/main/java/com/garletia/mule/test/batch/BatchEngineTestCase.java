/*
 * Checks that starting the application with a simple batch config registers exactly one history
 * expiration scheduler. It counts the context's schedulers whose name contains the monitor's name.
 */
package com.garletia.mule.test.batch;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Test;
import org.mule.functional.junit4.MuleArtifactFunctionalTestCase;
import org.mule.tck.size.SmallTest;
import org.mule.test.runner.ArtifactClassLoaderRunnerConfig;

@ArtifactClassLoaderRunnerConfig(
    applicationSharedRuntimeLibs = {"org.apache.groovy:groovy", "org.apache.groovy:groovy-jsr223"})
@SmallTest
@Feature("Batch module")
public class BatchEngineTestCase extends MuleArtifactFunctionalTestCase {

  @Override
  protected String getConfigFile() {
    return "simple-batch-config.xml";
  }

  @Test
  @Issue("EE-7268")
  @Description("BatchEngine should schedule only one HistoryExpirationMonitor when is initialized")
  public void registerExpirationMonitorOnInit() {
    // A substring match, so any scheduler whose name contains this text is counted.
    long expirationSchedulersCount = muleContext.getSchedulerService().getSchedulers().stream()
        .filter(s -> s.getName().contains("batch.history.expiration.monitor"))
        .count();
    // 1L because count() returns a long.
    Assert.assertThat(expirationSchedulersCount, CoreMatchers.is(1L));
  }
}
