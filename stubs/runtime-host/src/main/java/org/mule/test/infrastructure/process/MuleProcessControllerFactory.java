// Stand-in for the host test kit's factory of runtime process controllers.
package org.mule.test.infrastructure.process;

public class MuleProcessControllerFactory {

  public MuleProcessController create(String muleHome) {
    return new MuleProcessController(muleHome);
  }

  public MuleProcessController create(String muleHome, int timeout) {
    return new MuleProcessController(muleHome, timeout);
  }

  public MuleProcessController create(String muleHome, String locationSuffix) {
    return new MuleProcessController(muleHome, locationSuffix);
  }
}
