// Stand-in for the runtime host type org.mule.runtime.api.meta.model.parameter.ParameterModel: called members only.
package org.mule.runtime.api.meta.model.parameter;

public interface ParameterModel {
  String getName();
  /**
   * Always BEHAVIOUR in this stub; the host model reports each parameter's declared role.
   */
  default ParameterRole getRole() { return ParameterRole.BEHAVIOUR; }
  default boolean isComponentId() { return false; }
}
