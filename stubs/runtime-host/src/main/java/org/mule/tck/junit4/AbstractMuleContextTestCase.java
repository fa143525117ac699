// Stand-in for the host test kit base class of tests that need an application context: before each test it builds
// one (the host's DefaultMuleContext stand-in, working under a temporary folder), registers the test's start-up
// objects, initialises it, injects the test when asked and calls doSetUp; after each test doTearDown, then the
// context is stopped when started and disposed of.
package org.mule.tck.junit4;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

public abstract class AbstractMuleContextTestCase extends AbstractMuleTestCase {

  protected MuleContext muleContext;

  @Before
  public final void setUpMuleContext() throws Exception {
    File workingDirectory = Files.createTempDirectory("mule-context-test").toFile();
    DefaultMuleContext context = new DefaultMuleContext(getClass().getSimpleName(), workingDirectory);
    getStartUpRegistryObjects().forEach(context::registerObject);
    context.initialise();
    muleContext = context;
    if (doTestClassInjection()) {
      context.inject(this);
    }
    if (isStartContext()) {
      context.start();
    }
    doSetUp();
  }

  @After
  public final void disposeContext() throws Exception {
    try {
      doTearDown();
    } finally {
      DefaultMuleContext context = (DefaultMuleContext) muleContext;
      if (context.isStarted()) {
        context.stop();
      }
      context.dispose();
    }
  }

  /** Objects the context holds from the start, by registry key. */
  protected Map<String, Object> getStartUpRegistryObjects() {
    return Collections.emptyMap();
  }

  protected boolean doTestClassInjection() {
    return false;
  }

  protected boolean isStartContext() {
    return false;
  }

  protected void doSetUp() throws Exception {}

  protected void doTearDown() throws Exception {}
}
