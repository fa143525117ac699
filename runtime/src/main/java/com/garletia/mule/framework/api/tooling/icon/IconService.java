package com.garletia.mule.framework.api.tooling.icon;

import org.mule.api.annotation.NoImplement;
import org.mule.maven.pom.parser.api.model.BundleDependency;

/**
 * SPI interface available in the Tooling Api to retrieve the icons for a given Extension
 */
@NoImplement
public interface IconService {

  /**
   * Get the icons for the given extension
   *
   * @return the icons for the given extension
   */
  IconsResult getIconsFor(BundleDependency extensionBundle);

}
