package com.garletia.mule.framework.api.tooling;

import com.garletia.mule.framework.api.tooling.icon.IconsResult;
import com.garletia.mule.framework.api.tooling.sample.data.SampleDataSession;
import com.garletia.mule.framework.api.tooling.type.propagation.TypePropagationSession;
import com.garletia.mule.framework.api.tooling.type.resolution.TypeResolutionSession;
import com.garletia.mule.framework.api.tooling.value.ValueProviderSession;

import java.util.Map;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.meta.model.connection.ConnectionProviderModel;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.ast.api.ArtifactAst;

/**
 * Provides a mechanism for an external agent to interact with a Mule Server
 * (see {@code com.garletia.mule.server.api.MuleServer})'s Tooling SPI.
 */
@NoImplement
@Experimental
public interface MuleToolingFramework {

  /**
   * Runs a test connectivity operation on a connection defined on the given
   * parameterization.
   * 
   * @param extensionModel            the extension model that defines the
   *                                  connection
   * @param connectionParametrization the parameterized configuration for the
   *                                  connection to test
   * @return The result of the test connectivity operation.
   */
  ConnectionValidationResult testConnectivity(ExtensionModel extensionModel,
                                              ComponentParameterization<ConnectionProviderModel> connectionParametrization);

  /**
   * Runs a test connectivity operation on the connection defined on a given
   * configuration.
   * 
   * @param configName the name of the configuration
   * @return The result of the test connectivity operation.
   */
  ConnectionValidationResult testConnectivity(String configName);

  /**
   * Create a new {@link TypeResolutionSession} to interact with the tooling
   * framework to resolve the types of type-dynamic metadata {@link Parameter}s
   * whose type is based on type-dynamic metadata {@link Parameter}s.
   * 
   * @param extensionModel          the {@link ExtensionModel} of the extension
   *                                that owns that component.
   * @param componentModel          the component where the resolution takes
   *                                place.
   * @return the new {@link TypeResolutionSession}.
   */
  TypeResolutionSession createTypeResolutionSession(ExtensionModel extensionModel,
                                                    ComponentModel componentModel);

  /**
   * Create a new {@link TypePropagationSession} to interact with the tooling
   * framework to resolve the types of type-dynamic metadata {@link Parameter}s
   * whose type is based on type-dynamic metadata {@link Parameter}s.
   * 
   * @param projectAST the project's {@link ArtifactAst} to use in the session
   * @return the new {@link TypePropagationSession}.
   */
  TypePropagationSession createTypePropagationSession(ArtifactAst projectAST);

  /**
   * Create a new {@link TypePropagationSession} to interact with the tooling
   * framework to resolve the types of type-dynamic metadata {@link Parameter}s
   * whose type is based on type-dynamic metadata {@link Parameter}s.
   * 
   * @return the new {@link TypePropagationSession}.
   */
  TypePropagationSession createTypePropagationSession();

  /**
   * @return the defined module-level type bindings.
   */
  Map<String, MetadataType> getModuleBindings();


  /**
   * @return the defined global type bindings
   */
  Map<String, MetadataType> getGlobalBindings();

  /**
   * Creates a new {@link ValueProviderSession} to enable querying for parameter's
   * value provider values. It uses the server classloader to query an extension's
   * value providers.
   *
   * @param extensionModel       the {@link ExtensionModel} of the extension that
   *                             owns the parameter.
   * @param parameterizedElement the parameterized element where the parameter
   *                             lies.
   * @return the new {@link ValueProviderSession}
   */
  ValueProviderSession createValueProviderSession(ExtensionModel extensionModel,
                                                  ParameterizedModel parameterizedElement);

  /**
   * Creates a new {@link SampleDataSession} to enable retrieving sample data for
   * components from a specific extension.
   * 
   * @param extensionModel the {@link ExtensionModel} of the extension that has
   *                       the component.
   * 
   * @return the new {@link SampleDataSession}.
   */
  SampleDataSession createSampleDataSession(ExtensionModel extensionModel);

  /**
   * Evicts the entry associated to the passed metadata key from the metadata
   * cache.
   * 
   * @param metadataKey the metadata key of the entry to be evicted.
   */
  boolean evictFromMetadataStorage(String metadataKey);

  /**
   * Get the icons for the given extension
   *
   * @return the icons for the given extensions
   */
  IconsResult getIconsFor(ExtensionModel extension);
}
