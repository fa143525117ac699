package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobResult;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchStepResult;
import com.garletia.mule.runtime.module.batch.example.BatchJobExample;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchManager;
import com.garletia.mule.runtime.module.batch.internal.config.BatchBuildingDefinitionProvider;
import com.garletia.mule.runtime.module.batch.internal.config.BatchServicesConfigurator;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchEngine;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.DefaultBatchQueueManager;

import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.ServiceLoader.Provider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.config.custom.ServiceConfigurator;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Records split from the input go through two steps with accept policy and expression, and the on-complete
 * block receives the counts and the per-step errors.
 */
public class BatchJobTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  /** The jobs are built through the batch definitions, whose provider checks the license: the code's testing mode. */
  @Rule
  public SystemProperty testingMode = new SystemProperty(TESTING_MODE_PROPERTY_NAME, "true");

  @Test
  public void registeredDefinitionsAreRefusedWithoutLicense() {
    // Cleared in the test body, after the rule set it, so the provider's license check runs
    // outside testing mode.
    System.clearProperty(TESTING_MODE_PROPERTY_NAME);
    // Provider.type() gives the class without creating it, so the refused creation happens only in
    // get() below.
    Provider<ComponentBuildingDefinitionProvider> provider = ServiceLoader.load(ComponentBuildingDefinitionProvider.class)
        .stream().filter(p -> p.type() == BatchBuildingDefinitionProvider.class).findFirst().get();

    // ServiceLoader wraps the error thrown while creating the provider; its cause is the license
    // refusal.
    ServiceConfigurationError refusal = assertThrows(ServiceConfigurationError.class, provider::get);
    assertThat(refusal.getCause(), instanceOf(MuleRuntimeException.class));
  }

  @Test
  public void registeredConfiguratorAddsTheBatchServices() {
    DefaultMuleContext context = new DefaultMuleContext("batch-services", workingDirectory.getRoot());
    // Found by type among the registered configurators, then created and run on the context.
    ServiceLoader.load(ServiceConfigurator.class).stream()
        .filter(p -> p.type() == BatchServicesConfigurator.class).findFirst().get().get().configure(context);

    // The names under which the configurator registers the engine, manager and queue manager.
    assertThat(context.lookupService("batch.engine"), instanceOf(DefaultBatchEngine.class));
    assertThat(context.lookupService("batch.manager"), instanceOf(DefaultBatchManager.class));
    assertThat(context.lookupService("batch.queue.manager"), instanceOf(DefaultBatchQueueManager.class));
  }

  @Test
  public void recordsGoThroughBothStepsAndOnCompleteGetsTheResult() throws Exception {
    // 20 records; those divisible by 7 fail.
    BatchJobResult result = BatchJobExample.run(workingDirectory.getRoot(), 20);

    assertThat(result.getTotalRecords(), is(20L));
    assertThat(result.getLoadedRecords(), is(20L));
    assertThat(result.getProcessedRecords(), is(20L));
    // 7 and 14 fail in "validate"
    assertThat(result.getFailedRecords(), is(2L));
    // 20 − 2 = 18.
    assertThat(result.getSuccessfulRecords(), is(18L));

    BatchStepResult validate = result.getResultForStep("validate");
    assertThat(validate.getReceivedRecords(), is(20L));
    assertThat(validate.getFailedRecords(), is(2L));
    // A single error type is expected; both failures are counted under it.
    ErrorType errorType = validate.getErrorSummary().getErrorsCount().keySet().iterator().next();
    assertThat(validate.getErrorSummary().getErrorsCount().get(errorType), is(2L));

    // the failed records are not accepted by "enrich" (NO_FAILURES), the others pass through it
    BatchStepResult enrich = result.getResultForStep("enrich");
    // Received counts all 20 records, including the 2 it did not accept, so none fail there.
    assertThat(enrich.getReceivedRecords(), is(20L));
    assertThat(enrich.getFailedRecords(), is(0L));
  }
}
