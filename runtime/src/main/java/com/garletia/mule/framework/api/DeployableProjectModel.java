package com.garletia.mule.framework.api;

import java.util.List;
import java.util.Map;

import org.mule.api.annotation.NoImplement;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;

/**
 * Represents a deployable project as defined in a pom file
 */
@NoImplement
public interface DeployableProjectModel {

  /**
   * @return the list of dependencies of the current project
   */
  List<BundleDependency> getDependencies();

  /**
   * @return the list of additional plugin dependencies of the current project
   */
  Map<BundleDescriptor, List<BundleDependency>> getAdditionalPluginDependencies();
}
