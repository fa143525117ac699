package com.garletia.mule.framework.api.builder;

import org.mule.api.annotation.NoImplement;

/**
 * A configurer for setting up a domain into the framework.
 * <p>
 * This interface is used by the framework implementation to configure the domain.
 */
@NoImplement
public interface FrameworkDomainConfigurer extends FrameworkDeployableArtifactConfigurer<FrameworkDomainConfigurer> {
}
