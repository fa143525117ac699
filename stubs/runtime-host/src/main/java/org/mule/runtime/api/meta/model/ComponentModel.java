// Stand-in for the host's ComponentModel: only the members the project calls.
package org.mule.runtime.api.meta.model;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ComponentModel extends ParameterizedModel {
}
