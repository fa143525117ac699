package com.garletia.mule.framework.api.tooling.type.propagation;

import java.util.Map;
import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;

/**
 * The result for a single component
 */
@NoImplement
public interface TypedChainComponent {

  /**
   * Location of the execution chain component
   */
  ComponentLocation getLocation();

  /**
   * Returns the metadata provided by the component.
   */
  Optional<ComponentMetadataTypesDescriptor> getMetadataTypesDescriptor();

  /**
   * Types of the payload of each of the inputs of the operation. This is the input
   * expected by the component
   */
  Optional<TypedEventField> getInputPayloadType();

  /**
   * Types of the payload of the output of the operation.
   */
  TypedEventField getPayloadType();

  /**
   * Types of the attributes of each of the inputs of the operation. This is the
   * input expected by the component
   */
  Optional<TypedEventField> getInputAttributesType();

  /**
   * Types of the attributes of the output of the operation.
   */
  Optional<TypedEventField> getAttributesType();

  /**
   * If the component has the possibility of generating an error, this contains
   * the reflected type, if any cannot be determined it will be an empty field
   * with any type.
   */
  Optional<TypedEventField> getErrorType();

  /**
   * A map with all the variables in scope by the time the component is first
   * executed during the event, including the ones provided by the component
   * itself.
   */
  Map<String, TypedEventField> getVarsInScopeTypes();

  /**
   * The output variables' data by the execution of the component.
   */
  Map<String, TypedEventField> getOutputVarTypes();
}
