/*
 * Builds a JUnit rule that starts several Mule runtime instances as one cluster for a test. The
 * constructor creates one deployment builder per node, and the fluent configuration methods apply
 * each setting to every builder. deploy() then turns the builders into deployments and nests them
 * in a RuleChain, which apply() delegates to, so deploy() must run before the rule is applied.
 * Ports obtained through withPort are remembered per property and node so tests can look them up
 * later.
 */
package com.garletia.mule.distributions.rules;

import com.garletia.mule.test.infrastructure.process.MuleEeProcessControllerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

public class ClusterDeployment implements TestRule {

  private static final int DEFAULT_NODES = 2;

  private final List<MuleDeployment.Builder> builders = new ArrayList<>();
  /**
   * Filled by deploy() in node order, so index i holds the deployment of node i.
   */
  private List<MuleDeployment> deployments = new ArrayList<>();
  /**
   * Maps a property name to the ports handed out by withPort, one entry per node in builder order.
   */
  private final Map<String, List<Integer>> ports = new HashMap<>();
  private RuleChain rule;
  private boolean multicastEnabled = false;

  public static ClusterDeployment builder(int nodes) {
    return new ClusterDeployment(nodes);
  }

  public static ClusterDeployment builder() {
    return new ClusterDeployment(DEFAULT_NODES);
  }

  private ClusterDeployment(int nodes) {
    // Each node gets its index as both location suffix and cluster node id, and all nodes share
    // this object's hashCode as cluster id; with three nodes the ids are 0, 1 and 2 under one
    // cluster id.
    IntStream.range(0, nodes).forEach(i -> {
      final MuleDeployment.Builder builder =
          MuleDeployment.builder()
              .locationSuffix("" + i)
              .withMuleProcessControllerFactory(MuleEeProcessControllerFactory.getMuleProcessControllerFactory());
      builder
          .withProperty("-M-Dmule.clusterNodeId", "" + i)
          .withProperty("-M-Dmule.clusterId", "" + hashCode());
      builders.add(builder);
    });
  }

  public ClusterDeployment deploy() {
    if (!multicastEnabled) {
      withProperty("-M-Dmule.cluster.nodes", "127.0.0.1");
    }

    MuleDeployment deploy = builders.get(0).deploy();
    deployments.add(deploy);

    // Node 0 is the outermost rule, so it starts first and is torn down last; each later node is
    // wrapped inside the chain built so far.
    rule = RuleChain.outerRule(deploy);

    for (int i = 1; i < builders.size(); i++) {
      deploy = builders.get(i).deploy();
      deployments.add(deploy);
      rule = rule.around(deploy);
    }

    return this;
  }

  @Override
  public Statement apply(Statement base, Description description) {
    // rule is assigned only in deploy(), so applying this before deploy() leaves it null and
    // fails.
    return rule.apply(base, description);
  }

  public ClusterDeployment timeout(final int seconds) {
    builders.forEach(b -> b.timeout(seconds));
    return this;
  }

  public ClusterDeployment withApplications(final String... applications) {
    builders.forEach(b -> b.withApplications(applications));
    return this;
  }

  public ClusterDeployment withProperty(final String property, final String value) {
    builders.forEach(b -> b.withProperty(property, value));
    return this;
  }

  public ClusterDeployment withProperty(final int node, final String property, final String value) {
    builders.forEach(b -> b.withProperty(property, value));
    return this;
  }

  public ClusterDeployment withPropertyUsingLambda(final String property, final Supplier<String> propertySupplier) {
    builders.forEach(b -> b.withPropertyUsingLambda(property, propertySupplier));
    return this;
  }

  public ClusterDeployment withProperties(final Map<String, String> properties) {
    builders.forEach(b -> b.withProperties(properties));
    return this;
  }

  public ClusterDeployment withDomains(final String... domains) {
    builders.forEach(b -> b.withDomains(domains));
    return this;
  }

  public ClusterDeployment withLibraries(final String... libraries) {
    builders.forEach(b -> b.withLibraries(libraries));
    return this;
  }

  public ClusterDeployment withClusterProperty(String name, String value) {
    return withProperty(name, value);
  }

  /**
   * Called to enable multicast (by default it is disabled).
   *
   * @return the cluster deployment rule
   */
  public ClusterDeployment enableMulticast() {
    this.multicastEnabled = true;
    return this;
  }

  /**
   * Gets a new port for the given propertyName on each node.
   *
   * @param propertyName the name of the system property that will have the port
   * @return the rule
   */
  public ClusterDeployment withPort(String propertyName) {
    List<Integer> ports = new ArrayList<>();
    // A fresh DynamicPort per builder gives each node its own port under the same property name,
    // so two nodes get two different values.
    builders.forEach(b -> {
      DynamicPort port = new DynamicPort(propertyName);
      ports.add(port.getNumber());
      b.withProperty(propertyName, port.getValue());
    });

    this.ports.put(propertyName, ports);
    return this;
  }

  public int getPort(int node, String property) {
    // node is the builder index; a property never registered through withPort makes ports.get
    // return null and this call throw.
    return ports.get(property).get(node);
  }

  public MuleDeployment getDeployment(int node) {
    return deployments.get(node);
  }
}
