package com.garletia.mule.framework.api.builder;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.runtime.ast.api.ArtifactAst;

/**
 * Configures how the configurations of a deployable artifact are created.
 */
@Experimental
@NoImplement
public interface ConfigurationsCreationConfigurer {

  /**
   * Returns a configurer, so that calls can be chained.
   */
  ConfigurationsCreationConfigurer fromArtifactAst(ArtifactAst artifactAst);
}
