package com.garletia.mule.test.infrastructure;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.distributions.utils.XmlAssertUtils;
import com.garletia.mule.tck.testmodels.InboundAppendTransformer;
import com.garletia.mule.test.infrastructure.process.MuleEeProcessControllerFactory;
import com.garletia.mule.test.infrastructure.process.WrapperlessEeProcessControllerFactory;
import com.garletia.mule.test.infrastructure.process.WrapperlessOsController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;
import org.mule.test.infrastructure.process.MuleControllerException;

public class TestInfrastructureTestCase {

  @Test
  public void deploymentClientAsksThePluginForAppsAndDomains() throws Exception {
    // Port 0 takes a free port; loopback matches the address the client connects to.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread plugin = new Thread(() -> answer(server, Set.of("app orders", "domain shared")));
      plugin.start();
      DeploymentListenerPluginClient client = new DeploymentListenerPluginClient(server.getLocalPort());
      assertThat(client.start(5000), is(true));
      assertThat(client.isDeployed("orders"), is(true));
      // shared is deployed only as a domain, so the app question answers false.
      assertThat(client.isDeployed("shared"), is(false));
      assertThat(client.isDomainDeployed("shared"), is(true));
      client.stop();
      assertThat(client.isConnected(), is(false));
      // After stop the client does not reconnect; asking throws.
      assertThrows(IOException.class, () -> client.isDeployed("orders"));
      // The answering thread ends once the closed socket makes readLine return null.
      plugin.join(5000);
    }
  }

  @Test
  public void deploymentClientGivesUpWhenNothingListens() throws Exception {
    int port;
    // The socket is closed before the client runs, so nothing listens on the port.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    // With 600 ms the client tries about twice before giving up.
    assertThat(new DeploymentListenerPluginClient(port).start(600), is(false));
  }

  @Test
  public void wrapperlessPropertySwitchesTheControllerFactory() {
    assertThat(MuleEeProcessControllerFactory.getMuleProcessControllerFactory(),
               is(instanceOf(MuleEeProcessControllerFactory.class)));
    // The property switches the factory to the wrapperless one; it is cleared afterwards so other
    // tests see the default.
    System.setProperty("mule.test.controller.wrapperless", "true");
    try {
      assertThat(MuleEeProcessControllerFactory.getMuleProcessControllerFactory(),
                 is(instanceOf(WrapperlessEeProcessControllerFactory.class)));
    } finally {
      System.clearProperty("mule.test.controller.wrapperless");
    }
  }

  @Test
  public void wrapperlessStartNeedsTheDeploymentServerPort() {
    WrapperlessOsController controller = new WrapperlessOsController("/nonexistent-mule-home", 1000);
    // The arguments lack the deployment server port, so start fails before any process runs.
    assertThrows(MuleControllerException.class, () -> controller.start("-M-Dother=1"));
  }

  @Test
  public void appendTransformerAppendsItsString() throws Exception {
    assertThat(new InboundAppendTransformer().transform("payload"), is("payload inbound"));
  }

  @Test
  public void xmlIsSimilarWhateverAttributeOrderAndWhitespace() {
    // Different attribute order and whitespace still compare as similar; different text does not.
    XmlAssertUtils.assertSimilarXml("<users><user id=\"1\" name=\"a\">x</user></users>",
                                    "<users>\n  <user name=\"a\" id=\"1\">x</user>\n</users>");
    assertThrows(AssertionError.class,
                 () -> XmlAssertUtils.assertSimilarXml("<users><user>x</user></users>", "<users><user>y</user></users>"));
  }

  private static void answer(ServerSocket server, Set<String> deployed) {
    try (Socket socket = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        // Requests must match exactly, with no trimming; one answer line goes out per request
        // line.
        out.println(deployed.contains(line));
      }
    } catch (IOException e) {
      // the client went away
    }
  }
}
