package com.garletia.mule.distributions.server;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import io.qameta.allure.Feature;

import org.junit.After;
import org.junit.Test;

/**
 * Starting, stopping and restarting the runtime through its process controller.
 */
@Feature("Integration Tests")
public class AppControlTestCase extends AbstractEeAppControl {

  /**
   * The runtime is shared through getMule(), so it is stopped after each test and the next one
   * starts from a stopped runtime.
   */
  @After
  public void stopMule() {
    getMule().stop();
  }

  @Test
  public void restartStartStoppedServer() {
    // Stopped first, so restart is exercised on a runtime that is not running.
    getMule().stop();
    getMule().restart(getArgumentsIncludingDefaults());
    assertMuleStarts();
  }

  @Test
  public void restartSpawnsANewProcess() {
    getMule().start(getArgumentsIncludingDefaults());
    assertMuleStarts();
    int processId = getMule().getProcessId();

    getMule().restart(getArgumentsIncludingDefaults());
    assertMuleStarts();

    // A different process id shows that restart replaced the process.
    assertThat(getMule().getProcessId(), is(not(processId)));
  }
}
