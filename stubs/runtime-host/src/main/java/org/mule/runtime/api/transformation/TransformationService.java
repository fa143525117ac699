// Stand-in for the runtime host's transformation service.
package org.mule.runtime.api.transformation;

import org.mule.runtime.api.metadata.DataType;

public interface TransformationService {

  Object transform(Object value, DataType sourceType, DataType targetType);
}
