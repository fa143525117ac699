// Stand-in for the runtime host's BulkOperationResult.
package org.mule.runtime.api.bulk;

import java.io.Serializable;
import java.util.List;
public interface BulkOperationResult<T> extends Serializable {
  Serializable getId();
  boolean isSuccessful();
  List<BulkItem<T>> getItems();

  static <T> BulkOperationResultBuilder<T> builder() { return new BulkOperationResultBuilder<>(); }
  /** Builds a result of the items added, in order: successful when every item is. */
  final class BulkOperationResultBuilder<T> {
    private Serializable id;
    private final List<BulkItem<T>> items = new java.util.ArrayList<>();
    BulkOperationResultBuilder() {}
    public BulkOperationResultBuilder<T> setId(Serializable id) { this.id = id; return this; }
    public BulkOperationResultBuilder<T> addItem(BulkItem.BulkItemBuilder<T> item) { items.add(item.build()); return this; }
    public BulkOperationResult<T> build() {
      Serializable resultId = id;
      List<BulkItem<T>> resultItems = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(items));
      return new BulkOperationResult<T>() {
        public Serializable getId() { return resultId; }
        public boolean isSuccessful() { return resultItems.stream().allMatch(BulkItem::isSuccessful); }
        public List<BulkItem<T>> getItems() { return resultItems; }
      };
    }
  }
}
