// Stand-in for the host test kit rule that runs an ActiveMQ broker on 127.0.0.1, on a free port
// published as the given system property.
package org.mule.test.infrastructure.process.rules;

import org.apache.activemq.broker.BrokerService;
import org.junit.rules.ExternalResource;
import org.mule.tck.junit4.rule.DynamicPort;

public class ActiveMQBroker extends ExternalResource {

  private final DynamicPort port;
  private BrokerService broker;

  public ActiveMQBroker(String portPropertyName) {
    this.port = new DynamicPort(portPropertyName);
  }

  public String getConnectorUrl() {
    return "tcp://localhost:" + port.getNumber();
  }

  public void start() {
    try {
      broker = new BrokerService();
      broker.setPersistent(false);
      broker.setUseJmx(false);
      broker.addConnector("tcp://127.0.0.1:" + port.getNumber());
      broker.start();
      broker.waitUntilStarted();
    } catch (Exception e) {
      throw new IllegalStateException("Could not start ActiveMQ broker at " + getConnectorUrl(), e);
    }
  }

  public void stop() {
    if (broker != null) {
      try {
        broker.stop();
        broker.waitUntilStopped();
      } catch (Exception e) {
        throw new IllegalStateException("Could not stop ActiveMQ broker", e);
      }
      broker = null;
    }
  }

  @Override
  protected void before() throws Throwable {
    start();
  }

  @Override
  protected void after() {
    stop();
  }
}
