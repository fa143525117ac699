// Stand-in for the runtime host's BulkItem: an item of a bulk operation result.
package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.Optional;
public interface BulkItem<T> extends Serializable {
  Optional<Object> getId();
  T getPayload();
  boolean isSuccessful();
  String getMessage();
  Exception getException();
}
