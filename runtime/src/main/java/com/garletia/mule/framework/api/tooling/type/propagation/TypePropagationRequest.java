package com.garletia.mule.framework.api.tooling.type.propagation;

import java.util.Optional;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * A request for the propagation of types to a set of operations.
 */
@Experimental
@NoImplement
public interface TypePropagationRequest {

  /**
   * Returns the location of the component where the type should be delivered to.
   */
  ComponentLocation propagationTarget();

  /**
   * Sets whether the locations where the use a given time are traced. Each
   * {@link TypePropagationResult} will contain the tracing information
   */
  boolean traceComponentUsage();

  /**
   * Sets whether the location of the component which defines metadata is traced.
   * Each {@link TypedEventField} will contain the tracing information
   */
  boolean traceMetadataDefinitionLocation();

  /**
   * Returns the initial metadata type override if any
   */
  Optional<MessageMetadataType> getInitialMetadataTypeOverride();
}
