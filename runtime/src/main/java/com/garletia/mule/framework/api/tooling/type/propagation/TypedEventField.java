package com.garletia.mule.framework.api.tooling.type.propagation;

import java.util.List;
import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;

/**
 * Type of one event field (payload, attributes, error or variable), with optional tracing of where
 * it was declared, last set and used. Location data is present only when the request enabled the
 * matching tracing flag.
 */
@NoImplement
public interface TypedEventField {

  /**
   * If a tracing is enabled and the field was declared, this contains the location
   * of the declaration of the message.
   */
  Optional<ComponentLocation> getDeclarationLocation();

  /**
   * If a tracing is enabled and the field is a variable, this contains the
   * location of the last update to the field.
   */
  Optional<ComponentLocation> getLastValueDefinitionLocation();

  /**
   * If a tracing is enabled, this contains the locations where the field is being
   * used.
   */
  List<ComponentLocation> getUsages();

  /**
   * The type of the field
   */
  MetadataType getType();
}
