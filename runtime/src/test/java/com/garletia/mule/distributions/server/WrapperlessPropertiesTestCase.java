/*
 * Runs the inherited properties tests on a container started without the wrapper, skipping the
 * whole class on Windows.
 */
package com.garletia.mule.distributions.server;

import com.garletia.mule.test.infrastructure.process.WrapperlessEeProcessControllerFactory;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import org.apache.commons.lang3.SystemUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Wrapper-less bootstrapping")
@Story("Managing a container bootstrapped in wrapper-less mode")
public class WrapperlessPropertiesTestCase extends PropertiesTestCase {

  @BeforeClass
  public static void replaceWithWrapperlessController() {
    Assume.assumeFalse(SystemUtils.IS_OS_WINDOWS);
    // Builds a new deployment from the inherited standalone one, with a wrapper-less controller
    // factory added. The result replaces the shared static field that the inherited tests deploy
    // through.
    standalone = MuleDeployment.builder(standalone)
        .withMuleProcessControllerFactory(new WrapperlessEeProcessControllerFactory())
        .deploy();
  }
}
