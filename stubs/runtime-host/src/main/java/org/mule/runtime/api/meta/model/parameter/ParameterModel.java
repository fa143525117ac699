// Stand-in for the host's ParameterModel: only the members the project calls.
package org.mule.runtime.api.meta.model.parameter;

public interface ParameterModel {
}
