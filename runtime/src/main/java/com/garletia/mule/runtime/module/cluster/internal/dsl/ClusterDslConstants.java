/*
 * XML prefix and namespace for the cluster DSL; the namespace ends in "ee/cluster".
 */
package com.garletia.mule.runtime.module.cluster.internal.dsl;

public interface ClusterDslConstants {

  String CLUSTER_EE_PREFIX = "cluster";
  String CLUSTER_EE_NAMESPACE = String.format("http://www.garletia.org/schema/mule/%s", "ee/" + CLUSTER_EE_PREFIX);
}
