// Stand-in for the host test kit rule: a temporary folder whose path is set as a system property for the test (e.g.
// mule.home), the property restored afterwards.
package org.mule.tck.junit4.rule;

import org.junit.rules.TemporaryFolder;

public class SystemPropertyTemporaryFolder extends TemporaryFolder {

  private final String propertyName;
  private String oldValue;

  public SystemPropertyTemporaryFolder(String propertyName) {
    this.propertyName = propertyName;
  }

  @Override
  protected void before() throws Throwable {
    super.before();
    oldValue = System.setProperty(propertyName, getRoot().getAbsolutePath());
  }

  @Override
  protected void after() {
    if (oldValue == null) {
      System.clearProperty(propertyName);
    } else {
      System.setProperty(propertyName, oldValue);
    }
    super.after();
  }
}
