package com.garletia.mule.framework.test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.framework.test.injectable.connection.InjectableConnection;
import com.garletia.mule.framework.test.injectable.connection.InjectableConnectionConnectionProvider;
import com.garletia.mule.framework.test.schedulers.CustomSchedulerHangingConfiguration;
import com.garletia.mule.framework.test.schedulers.ShutdownConfiguration;

import java.lang.reflect.Field;

import javax.inject.Inject;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * The SDK test extensions driven the way the runtime drives them: it injects into the @Inject members, then runs
 * connection validation or the configuration lifecycle.
 */
public class SdkTestExtensionsTestCase {

  @Test
  public void connectionIsValidOnlyOnceTheExpressionLanguageIsInjected() throws Exception {
    InjectableConnectionConnectionProvider provider = new InjectableConnectionConnectionProvider();
    // Both connections come from one provider and only one gets the expression language, so the
    // difference in validation comes from the injection alone.
    InjectableConnection notInjected = provider.connect();
    InjectableConnection injected = provider.connect();
    injected.setExpressionExecutor(mock(MuleExpressionLanguage.class));

    // A connection without the expression language makes validate throw rather than return an
    // invalid result.
    assertThrows(RuntimeException.class, () -> provider.validate(notInjected));
    assertThat(provider.validate(injected).isValid(), is(true));
  }

  @Test
  public void shutdownConfigurationShutsItsSchedulerDownOnDispose() throws Exception {
    Scheduler scheduler = mock(Scheduler.class);
    SchedulerService schedulerService = mock(SchedulerService.class);
    // The configuration's scheduler must come from cpuIntensiveScheduler; any other scheduler
    // method on the mock service returns null.
    when(schedulerService.cpuIntensiveScheduler()).thenReturn(scheduler);
    ShutdownConfiguration configuration = inject(new ShutdownConfiguration(), schedulerService);

    // The lifecycle runs in the runtime's order; the scheduler is checked only after dispose.
    configuration.initialise();
    configuration.start();
    configuration.stop();
    configuration.dispose();

    verify(scheduler).shutdownNow();
  }

  @Test
  public void customSchedulerIsNamedBoundedAndStoppedOnStop() throws Exception {
    Scheduler scheduler = mock(Scheduler.class);
    SchedulerService schedulerService = mock(SchedulerService.class);
    when(schedulerService.customScheduler(any())).thenReturn(scheduler);
    CustomSchedulerHangingConfiguration configuration = inject(new CustomSchedulerHangingConfiguration(), schedulerService);

    configuration.initialise();
    // stop without start: the custom scheduler made in initialise must still be stopped.
    configuration.stop();

    ArgumentCaptor<SchedulerConfig> config = ArgumentCaptor.forClass(SchedulerConfig.class);
    verify(schedulerService).customScheduler(config.capture());
    assertThat(config.getValue().getSchedulerName(), is("customSchedulerHanging"));
    // The configuration asks for its own name and at most 10 concurrent tasks.
    assertThat(config.getValue().getMaxConcurrentTasks(), is(10));
    verify(scheduler).stop();
  }

  /** Sets the @Inject SchedulerService field, as the runtime's injector does. */
  private static <T> T inject(T configuration, SchedulerService schedulerService) throws IllegalAccessException {
    // Only fields declared on the concrete class and typed exactly SchedulerService are set;
    // inherited or other @Inject fields stay null.
    for (Field field : configuration.getClass().getDeclaredFields()) {
      if (field.isAnnotationPresent(Inject.class) && field.getType() == SchedulerService.class) {
        field.setAccessible(true);
        field.set(configuration, schedulerService);
      }
    }
    return configuration;
  }
}
