/*
 * Runs a request-reply flow on a Mule cluster and checks the reply that lands on a test queue. The
 * Parameterized runner builds one instance per row from clientModeAndServerModeParameters and
 * hands both flags to the base class. Class-rule system properties set the cluster id and client
 * credentials before the class's tests run. The test starts the "request" flow on the polling
 * instance's registry, then reads the "dessert" queue.
 */
package com.garletia.mule.test.cluster.router;

import com.garletia.mule.test.cluster.AbstractClusterTestCase;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.hamcrest.core.Is;
import org.hamcrest.core.IsNull;
import org.junit.Assert;
import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runners.Parameterized;
import org.mule.runtime.core.internal.message.InternalMessage;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.runner.RunnerDelegateTo;
import org.mule.tests.api.TestQueueManager;

@RunnerDelegateTo(Parameterized.class)
public class RequestReplyTestCase extends AbstractClusterTestCase {

  @ClassRule
  public static SystemProperty clusterClientModeId = new SystemProperty("mule.cluster.clientclusterid", "test");

  @ClassRule
  public static SystemProperty clusterClientModePassword = new SystemProperty("mule.cluster.clientclusterpassword", "test-pass");

  @ClassRule
  public static SystemProperty clusterId = new SystemProperty("mule.clusterId", "test");

  @Inject
  private TestQueueManager queueManager;

  @Parameterized.Parameters
  public static List<Object[]> parameters() {
    // Each Object[] row becomes one constructor call, so every test runs once per row.
    return clientModeAndServerModeParameters();
  }

  public RequestReplyTestCase(Boolean clientModeEnabled, Boolean fipsEnabled) {
    super(clientModeEnabled, fipsEnabled);
  }

  @Override
  protected String getConfigFile() {
    return "com/garletia/mule/cluster/functional/request-reply-config.xml";
  }

  @Test
  @Ignore("EE-4808")
  public void simpleRequestReply() throws Exception {
    flowRunner(getPollingInstanceInfrastructure().getRegistry(), "request").withPayload("want dessert").run();
    // Blocks for up to 10000 ms for the reply to arrive.
    InternalMessage dessert = (InternalMessage) queueManager.read("dessert", 10000L, TimeUnit.MILLISECONDS).getMessage();
    Assert.assertThat(dessert, IsNull.notNullValue());
    Assert.assertThat(dessert.getPayload().getValue(), Is.is("ice cream"));
    // The price is compared as the string "10", not as a number.
    Assert.assertThat(dessert.getInboundProperty("price"), Is.is("10"));
    Assert.assertThat(dessert.getInboundProperty("flavor"), Is.is("lemon"));
  }
}
