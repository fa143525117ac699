/*
 * Factory whose three create overloads each return a WrapperlessEeProcessController instead of the
 * plain EE controller. MuleEeProcessControllerFactory hands it out when the wrapperless system
 * property is true.
 */
package com.garletia.mule.test.infrastructure.process;

/**
 * {@inheritdoc}
 * <p>
 * Factory for creating wrapperless EE specific controllers.
 */
public class WrapperlessEeProcessControllerFactory extends MuleEeProcessControllerFactory {

  @Override
  public MuleEeProcessController create(String muleHome) {
    return new WrapperlessEeProcessController(muleHome);
  }

  @Override
  public MuleEeProcessController create(String muleHome, int timeout) {
    return new WrapperlessEeProcessController(muleHome, timeout);
  }

  @Override
  public MuleEeProcessController create(String muleHome, String locationSuffix) {
    return new WrapperlessEeProcessController(muleHome, locationSuffix);
  }

}
