// Stand-in for the host's ConnectionProviderModel: only the members the project calls.
package org.mule.runtime.api.meta.model.connection;

import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;

public interface ConnectionProviderModel extends ParameterizedModel {
}
