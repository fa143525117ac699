package com.garletia.mule.test.infrastructure.process;

import org.mule.test.infrastructure.process.AbstractOSController;
import org.mule.test.infrastructure.process.Controller;

/**
 * {@inheritdoc}
 * <p>
 * Specific controller for wrapperless EE. Allows to executed tests against the repackaged output in <code>wrapperless</code>
 * directory.
 */
public class WrapperlessEeProcessController extends MuleEeProcessController {

  /**
   * Default timeout in milliseconds. Used to configure probers.
   */
  private static final int DEFAULT_TIMEOUT = 60000;

  /*
   * Cached timeout for creating the controller.
   */
  private final int timeout;

  /**
   * Create a controller for wrapperless EE.
   *
   * @param muleHome base directory of the application being tested.
   * @see MuleEeProcessControllerFactory
   */
  public WrapperlessEeProcessController(String muleHome) {
    super(muleHome);
    // Fallback of 60000 ms used when the caller gives no timeout.
    this.timeout = DEFAULT_TIMEOUT;
  }

  /**
   * Create a controller for wrapperless EE. It can be configured to wait for certain timeouts when starting and stopping
   * the application.
   *
   * @param muleHome base directory of the application being tested.
   * @param timeout number of milliseconds to use to configure certain probers which will wait for application state.
   * @see MuleEeProcessControllerFactory
   */
  public WrapperlessEeProcessController(String muleHome, int timeout) {
    super(muleHome, timeout);
    // Kept here because buildController needs it for the OS controller.
    this.timeout = timeout;
  }

  /**
   * Create a controller for wrapperless EE. It can be configured to look in a non-standard location for the muleHome
   * directory.
   *
   * @param muleHome base directory of the application being tested.
   * @param locationSuffix suffix to a default base directory where all the testable applications live.
   * @see MuleEeProcessControllerFactory
   */
  public WrapperlessEeProcessController(String muleHome, String locationSuffix) {
    super(muleHome, locationSuffix);
    this.timeout = DEFAULT_TIMEOUT;
  }

  @Override
  protected Controller buildController(String muleHome, AbstractOSController osSpecificController) {
    // The OS controller passed in by the parent is discarded and replaced with a wrapperless one
    // using this instance's timeout.
    return super.buildController(muleHome, new WrapperlessOsController(muleHome, timeout));
  }
}
