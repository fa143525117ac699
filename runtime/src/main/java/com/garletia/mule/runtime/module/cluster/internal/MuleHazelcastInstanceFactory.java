package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.impl.HazelcastInstanceFactory;

public final class MuleHazelcastInstanceFactory {

  private MuleHazelcastInstanceFactory() {}

  /**
   * Creates a new Hazelcast instance. Automatically selects {@link MuleNodeContext} as the node context for the new instance.
   *
   * @param config the hazelcast config
   * @return the hazelcast instance
   */
  public static HazelcastInstance newHazelcastInstance(Config config) {
    // The instance is created with the config's classloader as the current Thread's Context ClassLoader
    ClassLoader creationClassLoader = config.getClassLoader();
    ClassLoader outerClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      // The context classloader is swapped only when the config names a different one, and the
      // finally block restores it even if creation fails.
      if (creationClassLoader != null && creationClassLoader != outerClassLoader) {
        Thread.currentThread().setContextClassLoader(creationClassLoader);
      }
      // Passing MuleNodeContext is what installs MuleNodeExtension and its optional packet
      // encryption on this instance.
      return HazelcastInstanceFactory.newHazelcastInstance(config, config.getInstanceName(),
                                                           new MuleNodeContext());
    } finally {
      if (creationClassLoader != null && creationClassLoader != outerClassLoader) {
        Thread.currentThread().setContextClassLoader(outerClassLoader);
      }
    }
  }

}
