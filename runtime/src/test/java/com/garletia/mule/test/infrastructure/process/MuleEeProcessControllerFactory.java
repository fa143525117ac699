package com.garletia.mule.test.infrastructure.process;

import org.mule.test.infrastructure.process.MuleProcessControllerFactory;

/**
 * {@inheritdoc}
 * <p>
 * Factory for creating EE specific controllers.
 */
public class MuleEeProcessControllerFactory extends MuleProcessControllerFactory {

  /**
   * System property that allows to enable the wrapperless testing mode.
   */
  private static final String WRAPPERLESS_CONTROLLER_SYSTEM_PROPERTY_NAME = "mule.test.controller.wrapperless";

  /**
   * @return factory that creates controllers for the current requested testing mode.
   */
  public static MuleEeProcessControllerFactory getMuleProcessControllerFactory() {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case; any other
    // value or absence selects the regular factory.
    if (Boolean.getBoolean(WRAPPERLESS_CONTROLLER_SYSTEM_PROPERTY_NAME)) {
      return new WrapperlessEeProcessControllerFactory();
    } else {
      return new MuleEeProcessControllerFactory();
    }
  }

  /**
   * Each create overload returns the EE controller so callers get addServerPlugin and
   * removeServerPlugin without casting.
   */
  @Override
  public MuleEeProcessController create(String muleHome) {
    return new MuleEeProcessController(muleHome);
  }

  @Override
  public MuleEeProcessController create(String muleHome, int timeout) {
    return new MuleEeProcessController(muleHome, timeout);
  }

  @Override
  public MuleEeProcessController create(String muleHome, String locationSuffix) {
    return new MuleEeProcessController(muleHome, locationSuffix);
  }
}
