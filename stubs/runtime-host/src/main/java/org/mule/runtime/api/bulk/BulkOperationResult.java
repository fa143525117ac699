// Stand-in for the runtime host's BulkOperationResult.
package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.List;
public interface BulkOperationResult<T> extends Serializable {
  Serializable getId();
  boolean isSuccessful();
  List<BulkItem<T>> getItems();
}
