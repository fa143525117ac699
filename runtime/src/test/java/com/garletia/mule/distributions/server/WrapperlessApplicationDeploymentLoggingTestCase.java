/*
 * Runs the inherited deployment-logging tests with the wrapper-less process controller in place of
 * the default one. The class-level assumption skips every test on Windows before the controller is
 * swapped.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.test.infrastructure.process.WrapperlessEeProcessController;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Assume;
import org.junit.BeforeClass;

@Feature("Wrapper-less bootstrapping")
@Story("Managing a container bootstrapped in wrapper-less mode")
public class WrapperlessApplicationDeploymentLoggingTestCase extends ApplicationDeploymentLoggingTestCase {

  @BeforeClass
  public static void replaceWithWrapperlessController() {
    Assume.assumeFalse(SystemUtils.IS_OS_WINDOWS);
    replaceProcessController(WrapperlessEeProcessController::new);
  }
}
