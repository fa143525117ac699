package com.garletia.mule.framework.api.tooling.type.bindings;

import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;

/**
 * A condition binding that must hold in order for a {@link Parameter} to be
 * resolved correctly. A condition literally means a parameter must behave as a
 * specific binding type so the containing component can be valid
 */
@NoImplement
public interface BindingCondition {

  /**
   * Gets the name of the binding that the parameter must follow
   */
  String bindingName();

  /**
   * The {@link ParameterModel} to which the condition applies
   */
  ParameterModel getParameterModel();

  /**
   * The required {@link MetadataType} that the binding must fulfill
   */
  MetadataType bindingRequiredType();

  /**
   * The location of the element that emits the condition
   */
  ComponentLocation conditionEmitter();

  /**
   * The location of the element that must fulfill the condition
   */
  Optional<ComponentLocation> conditionReceiver();

  /**
   * Return the failure if the parameter is determined as invalid for the given
   * condition.
   *
   * @return a {@link MetadataFailure} if parameter is invalid, empty otherwise
   */
  Optional<MetadataFailure> getFailure();

}
