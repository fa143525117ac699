// Stand-in for the host test kit base class of tests that need an application context: before each test it builds
// one (the host's DefaultMuleContext stand-in, working under a temporary folder), registers the test's start-up
// objects, initialises it, injects the test when asked and calls doSetUp; after each test doTearDown, then the
// context is stopped when started and disposed of. Tests build events of a test flow through it and may register the
// mocked component locator.
package org.mule.tck.junit4;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

public abstract class AbstractMuleContextTestCase extends AbstractMuleTestCase {

  public static final String TEST_PAYLOAD = "test";
  public static final String APPLE_FLOW = "appleFlow";

  protected MuleContext muleContext;

  protected ConfigurationComponentLocator componentLocator = org.mockito.Mockito.mock(ConfigurationComponentLocator.class);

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

  /** A builder of an event of the test flow, in a new event context. */
  protected CoreEvent.Builder getEventBuilder() {
    return CoreEvent.builder(DefaultEventContext.create(APPLE_FLOW, null));
  }

  /** An event of the test flow carrying the test payload. */
  protected CoreEvent newEvent() {
    return getEventBuilder().message(Message.of(TEST_PAYLOAD)).build();
  }

  /** The annotations that place a component as the first processor of the test flow. */
  protected static Map<QName, Object> getAppleFlowComponentLocationAnnotations() {
    return Collections.singletonMap(org.mule.runtime.api.component.AbstractComponent.LOCATION_KEY,
                                    new DefaultComponentLocation(APPLE_FLOW + "/processors/0"));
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
