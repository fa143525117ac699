/*
 * Runs the inherited container-control tests against a container started without the service
 * wrapper. Before any test runs, it passes the wrapper-less controller's constructor to the
 * inherited replaceProcessController. On Windows the assumption fails, so the whole class is
 * skipped.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.test.infrastructure.process.WrapperlessEeProcessController;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@Feature("Wrapper-less bootstrapping")
@Story("Managing a container bootstrapped in wrapper-less mode")
public class WrapperlessAppControlTestCase extends AppControlTestCase {

  @BeforeClass
  public static void replaceWithWrapperlessController() {
    Assume.assumeFalse(SystemUtils.IS_OS_WINDOWS);
    replaceProcessController(WrapperlessEeProcessController::new);
  }

  /**
   * Both restart tests are overridden with empty bodies and marked ignored, so the inherited
   * restart checks never run in this mode.
   */
  @Ignore("This feature is not supported in this mode")
  @Test
  @Override
  public void restartStartStoppedServer() {}

  @Ignore("This feature is not supported in this mode")
  @Test
  @Override
  public void restartSpawnsANewProcess() {}
}
