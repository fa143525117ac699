// Stand-in for the host's ComponentParameterization: only the members the project calls.
package org.mule.runtime.api.parameterization;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ComponentParameterization<M extends ParameterizedModel> {
}
