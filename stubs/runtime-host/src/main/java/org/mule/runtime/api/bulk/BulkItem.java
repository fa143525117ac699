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

  static <T> BulkItemBuilder<T> builder() { return new BulkItemBuilder<>(); }
  /** Builds an item: successful unless an exception is set. */
  final class BulkItemBuilder<T> {
    private Object id;
    private T payload;
    private String message;
    private Exception exception;
    BulkItemBuilder() {}
    public BulkItemBuilder<T> setId(Object id) { this.id = id; return this; }
    public BulkItemBuilder<T> setPayload(T payload) { this.payload = payload; return this; }
    public BulkItemBuilder<T> setMessage(String message) { this.message = message; return this; }
    public BulkItemBuilder<T> setException(Exception exception) { this.exception = exception; return this; }
    public BulkItem<T> build() {
      Object itemId = id;
      T itemPayload = payload;
      String itemMessage = message;
      Exception itemException = exception;
      return new BulkItem<T>() {
        public Optional<Object> getId() { return Optional.ofNullable(itemId); }
        public T getPayload() { return itemPayload; }
        public boolean isSuccessful() { return itemException == null; }
        public String getMessage() { return itemMessage; }
        public Exception getException() { return itemException; }
      };
    }
  }
}
