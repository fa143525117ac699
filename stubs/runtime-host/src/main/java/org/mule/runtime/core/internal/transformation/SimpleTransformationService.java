// Stand-in for the host transformation service.
package org.mule.runtime.core.internal.transformation;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.transformation.TransformationService;

/**
 * Converts to String by {@code String.valueOf}; any other target type keeps the value when it already fits.
 */
public class SimpleTransformationService implements TransformationService {

  @Override
  public Object transform(Object value, DataType sourceType, DataType targetType) {
    // No transformer lookup here, unlike the runtime's service.
    if (targetType.getType() == String.class) {
      return String.valueOf(value);
    }
    if (value == null || targetType.getType().isInstance(value)) {
      return value;
    }
    throw new IllegalArgumentException("Cannot transform " + value.getClass().getName() + " to " + targetType.getType().getName());
  }
}
