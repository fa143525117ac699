package com.garletia.mule.framework.api.tooling.type.propagation;

import com.garletia.mule.framework.api.tooling.type.bindings.ComponentConditions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * The collection of all Metadata results for an Execution named Chain
 */
@NoImplement
public interface TypePropagationResult {

  /**
   * Returns true if all the metadata in the execution chain is valid
   */
  boolean isValid();

  /**
   * Returns the metadata of a particular component by its location
   */
  Optional<TypedChainComponent> getTypedComponent(ComponentLocation location);

  /**
   * Returns the metadata associated to each component location.
   */
  Stream<ComponentPropagationResult> getComponentPropagationResults();

  /**
   * Returns the error messages if {@link #isValid()} is false otherwise empty
   */
  List<I18nMessage> failureMessages();

  /**
   * All conditions per component
   *
   * @return a {@link Map} of {@link ComponentLocation} to {@link ComponentConditions}
   */
  Map<ComponentLocation, ComponentConditions> retrieveConditions();

  /**
   * Pairs a component location with its typed metadata, as streamed by
   * getComponentPropagationResults; the location should match the one held by the typed component.
   */
  interface ComponentPropagationResult {

    /**
     * The location of the component associated to the metadata.
     */
    ComponentLocation getLocation();

    /**
     * The metadata associated to the component.
     */
    TypedChainComponent getTypedChainComponent();
  }
}
