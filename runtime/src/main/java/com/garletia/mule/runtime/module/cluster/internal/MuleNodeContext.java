package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.instance.impl.DefaultNodeContext;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.instance.impl.NodeExtension;

/**
 * The context of a hazelcast {@link Node}. This is used by the Node to lookup network related implementations to allow
 * other layers/modules to enhance Hazelcast behavior for nodes.
 *
 * @see MuleNodeExtension
 */
public class MuleNodeContext extends DefaultNodeContext {

  /**
   * Hazelcast calls this once per node to obtain the extension that builds the connection handler
   * pipelines.
   */
  @Override
  public NodeExtension createNodeExtension(Node node) {
    return new MuleNodeExtension(node);
  }

}
