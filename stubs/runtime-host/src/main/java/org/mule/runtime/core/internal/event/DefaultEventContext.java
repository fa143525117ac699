// Stand-in for the runtime host type org.mule.runtime.core.internal.event.DefaultEventContext: called members only.
package org.mule.runtime.core.internal.event;

import java.io.Serializable;
import java.util.UUID;
import org.mule.runtime.core.privileged.event.BaseEventContext;
/** Stand-in for the host's event context: an id and a correlation id, and the parent context for child contexts. */
public final class DefaultEventContext implements BaseEventContext, Serializable {
  private final String id;
  private final String correlationId;
  private final BaseEventContext parent;
  public DefaultEventContext(String correlationId) { this(UUID.randomUUID().toString(), correlationId, null); }
  private DefaultEventContext(String id, String correlationId, BaseEventContext parent) {
    this.id = id;
    this.correlationId = correlationId;
    this.parent = parent;
  }
  public DefaultEventContext child() { return new DefaultEventContext(UUID.randomUUID().toString(), correlationId, this); }
  /** A child of the given context with its own correlation id. */
  public static BaseEventContext child(BaseEventContext parent, java.util.Optional<org.mule.runtime.api.component.location.ComponentLocation> componentLocation,
                                       String correlationId) {
    return new DefaultEventContext(UUID.randomUUID().toString(), correlationId, parent);
  }
  @Override public String getId() { return id; }
  @Override public String getCorrelationId() { return correlationId; }
  @Override public String getRootId() { return getRootContext().getId(); }
  @Override public BaseEventContext getRootContext() { return parent == null ? this : parent.getRootContext(); }
  @Override public boolean equals(Object o) { return o instanceof DefaultEventContext && id.equals(((DefaultEventContext) o).id); }
  @Override public int hashCode() { return id.hashCode(); }
  @Override public String toString() { return "DefaultEventContext{id=" + id + ", correlationId=" + correlationId + "}"; }
  private transient java.util.concurrent.CompletableFuture<Void> externalCompletion;
  /** A context whose success completes the given future (null for none). */
  public static DefaultEventContext create(String correlationId, java.util.concurrent.CompletableFuture<Void> externalCompletion) {
    DefaultEventContext context = new DefaultEventContext(correlationId);
    context.externalCompletion = externalCompletion;
    return context;
  }
  /**
   * Success here only completes the external future, if one was given; the host's context also
   * records its own completion and runs its completion callbacks.
   */
  @Override public void success() { if (externalCompletion != null) { externalCompletion.complete(null); } }
}
