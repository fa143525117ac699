/*
 * Implements TypePropagationRequest around one target location with fixed answers: usage tracing
 * off, metadata definition location tracing on, and no initial type override.
 */
package com.garletia.mule.framework.api.tooling.type.propagation;

import java.util.Optional;

import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

public class BaseTypePropagationRequest implements TypePropagationRequest {

  private final ComponentLocation target;

  /**
   * The location is stored as given without a null check, so propagationTarget returns a null
   * location unchanged.
   */
  public BaseTypePropagationRequest(ComponentLocation location) {
    target = location;
  }

  @Override
  public ComponentLocation propagationTarget() {
    return target;
  }

  @Override
  public boolean traceComponentUsage() {
    return false;
  }

  @Override
  public boolean traceMetadataDefinitionLocation() {
    return true;
  }

  @Override
  public Optional<MessageMetadataType> getInitialMetadataTypeOverride() {
    return Optional.empty();
  }
}
