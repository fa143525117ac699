/*
 * Returns a MuleFramework.Builder configured from three system properties: muleVersion, parsed
 * into a MuleVersion, and muleDistro and muleFrameworkImplDependencies, taken as paths. The
 * muleFrameworkImplDependencies path is resolved on every get() call, and Paths.get throws
 * NullPointerException if that property is unset.
 */
package com.garletia.mule.framework.integration.builder;

import com.garletia.mule.framework.api.MuleFramework;

import java.nio.file.Paths;

import org.mule.runtime.api.meta.MuleVersion;

public class FrameworkBuilderResolver {

  /**
   * Creates a builder from the muleVersion, muleDistro and muleFrameworkImplDependencies system properties.
   */
  public static MuleFramework.Builder get() {
    return MuleFramework.builder(muleVersionConfigurer -> muleVersionConfigurer
        .withMuleVersion(new MuleVersion(System.getProperty("muleVersion")))
        .fromMuleDistribution(Paths.get(System.getProperty("muleDistro"))),
                                 Paths.get(System.getProperty("muleFrameworkImplDependencies")));
  }

}
