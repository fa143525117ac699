/*
 * Runs batch jobs from a configuration with lazy component initialization turned on, so each test
 * first asks the injected LazyComponentInitializer to build one named job before touching it. One
 * test only checks that a processor nested deep inside the initialized job can be found by the
 * locator. The other two run a job with a test payload through the base class, wait for it to end
 * and check that the reloaded instance is SUCCESSFUL. The static flag set by markProcessed is the
 * only state shared with the on-complete test.
 */
package com.garletia.mule.test.batch;

import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static java.util.Optional.empty;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.mule.runtime.api.component.location.Location.builder;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import org.junit.Test;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.config.api.LazyComponentInitializer;

/**
 * Tests lazy-init of Batch Module.
 */
public class BatchLazyInitTestCase extends AbstractBatchTestCase {

  /**
   * Static so the static markProcessed can set it; nothing here resets it, so once true it stays
   * true for the rest of the JVM run.
   */
  private static boolean onCompleteProcessed;

  @Override
  protected String getConfigFile() {
    return "batch-lazy-config.xml";
  }

  @Override
  public boolean enableLazyInit() {
    return true;
  }

  @Inject
  @Named("_muleLazyComponentInitializer")
  private LazyComponentInitializer lazyComponentInitializer;

  @Test
  public void batchJobLocationsWithLazyInit() {
    // The job is built here, before the lookup, because with lazy init its components are only
    // created on request.
    lazyComponentInitializer.initializeComponent(builder().globalName("lazyBatch").build());

    // Path: second top-level processor (index 1), its first route, the first route nested in that,
    // then the first processor inside.
    Location wantedLocation = builder().globalName("lazyBatch")
        .addProcessorsPart()
        .addIndexPart(1)
        .addPart("route")
        .addIndexPart(0)
        .addPart("route")
        .addIndexPart(0)
        .addProcessorsPart()
        .addIndexPart(0)
        .build();

    // The location string is the failure reason, so a failed run shows which path was missing;
    // find returns an Optional that must be non-empty.
    assertThat(wantedLocation.toString(), locator.find(wantedLocation), is(not(empty())));
  }

  @Test
  public void batchJobLazyExecution() throws Exception {
    lazyComponentInitializer.initializeComponent(builder().globalName("lazyBatch").build());

    List<String> testPayload = createTestPayload();

    BatchJobInstance jobInstance = doTest("lazyBatch", testPayload);

    awaitJobTermination();
    assertJobWasSuccessful();

    // The status is read from the instance returned by getUpdatedInstance after termination, not
    // from the one doTest handed back.
    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
  }

  @Test
  public void batchJobLazyExecutionWithOnComplete() throws Exception {
    lazyComponentInitializer.initializeComponent(builder().globalName("lazyBatchWithOnComplete").build());

    List<String> testPayload = createTestPayload();

    BatchJobInstance jobInstance = doTest("lazyBatchWithOnComplete", testPayload);

    awaitJobTermination();
    assertJobWasSuccessful();

    jobInstance = getUpdatedInstance(jobInstance);
    assertThat(jobInstance.getStatus(), is(SUCCESSFUL));
    // Passes only if markProcessed ran at some point during this JVM run.
    assertThat("On complete should have been processed", onCompleteProcessed, is(true));
  }

  /**
   * Returns the payload unchanged; being static, it needs no instance of the test class.
   */
  public static Object markProcessed(Object payload) {
    onCompleteProcessed = true;
    return payload;
  }

}
