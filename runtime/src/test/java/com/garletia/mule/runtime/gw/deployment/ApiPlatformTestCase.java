package com.garletia.mule.runtime.gw.deployment;

import com.garletia.mule.runtime.gw.deployment.mocks.ApiPlatformMocks;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Base of the tests of the runnables that talk to the platform: each test gets fresh platform mocks (session, tracking
 * service, two APIs of a started application); the subclasses' {@code @Mock} fields are filled by the runner, which
 * does not fail on the shared stubs a test does not use.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public abstract class ApiPlatformTestCase {

  protected ApiPlatformMocks mocks;

  @Before
  public void setUp() throws Exception {
    // Fresh mocks per test keep one test's stubs out of the next, and createExpectations must run
    // before stoppedApi or keepAliveSent.
    mocks = new ApiPlatformMocks();
    mocks.createExpectations();
  }
}
