// Stand-in for the host test kit base class of tests on a fake server.
package org.mule.test.infrastructure.deployment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Gives each test a {@link FakeMuleServer} on a fresh Mule home, with the core extensions of
 * {@link #getCoreExtensions()}, and stops it afterwards.
 */
public abstract class AbstractFakeMuleServerTestCase extends AbstractMuleTestCase {

  protected FakeMuleServer muleServer;

  @Before
  public void setUpMuleServer() throws IOException {
    muleServer = new FakeMuleServer(Files.createTempDirectory("mule-home").toString(), getCoreExtensions());
  }

  @After
  public void tearDownMuleServer() {
    if (muleServer != null) {
      muleServer.stop();
    }
  }

  protected List<MuleCoreExtension> getCoreExtensions() {
    return new LinkedList<>();
  }
}
