package com.garletia.mule.framework.api.tooling.type.resolution;

import com.garletia.mule.framework.api.extension.config.ConfigurationHandler;
import com.garletia.mule.framework.api.tooling.type.override.TypeOverrideKey;

import java.util.Optional;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.metadata.MetadataKeysContainer;
import org.mule.runtime.api.metadata.MetadataResolvingException;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataResult;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.ast.api.ComponentAst;

/**
 * {@link TypeResolutionSession} is a type that is able to resolve types about a specific operation/component
 */
@Experimental
@NoImplement
public interface TypeResolutionSession extends AutoCloseable {

  /**
   * Resolves the metadata keys for the given component parameterization and connection
   * 
   * @return Container holding metadata resolution result for metadata keys.
   */
  MetadataResult<MetadataKeysContainer> getMetadataKeys(ComponentParameterization<? extends ComponentModel> componentParameterization,
                                                        Optional<ConfigurationHandler> connection)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Resolves the metadata keys for the given component parameterization using the given config name
   * 
   * @return resolution result with metadata keys.
   */
  MetadataResult<MetadataKeysContainer> getMetadataKeys(ComponentParameterization<? extends ComponentModel> componentParameterization,
                                                        String configurationName)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Resolves the metadata for component output for the representation identified by the provided {@code key}. The given component
   * parameterization is used as context
   * 
   * @return the resolved metadata
   */
  <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> componentParameterization,
                                                                                                    Optional<ConfigurationHandler> connection,
                                                                                                    TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Resolves the metadata for component output for the representation identified by the provided {@code key}. The given component
   * parameterization is used as context
   *
   * @return the resolved metadata
   */
  <T extends ComponentModel> MetadataResult<ComponentMetadataTypesDescriptor> resolveComponentTypes(ComponentParameterization<T> componentParameterization,
                                                                                                    String configurationName,
                                                                                                    TypeOverrideKey typeOverrideKey)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Creates a {@link TypeOverrideKey} for the given {@code component}
   *
   * @param component the target component
   * @return a key
   */
  TypeOverrideKey createTypeOverrideKey(ComponentAst component);
}
