// Stand-in for the runtime host's ErrorTypeBuilder: builds error types.
package org.mule.runtime.ast.api.error;

import java.util.Objects;
import org.mule.runtime.api.message.ErrorType;
public final class ErrorTypeBuilder {
  private String namespace;
  private String identifier;
  private ErrorType parent;
  public static ErrorTypeBuilder builder() { return new ErrorTypeBuilder(); }
  public ErrorTypeBuilder namespace(String namespace) { this.namespace = namespace; return this; }
  public ErrorTypeBuilder identifier(String identifier) { this.identifier = identifier; return this; }
  public ErrorTypeBuilder parentErrorType(ErrorType parent) { this.parent = parent; return this; }
  /**
   * Builds with any field left null here; the host's builder refuses a missing namespace or
   * identifier.
   */
  public ErrorType build() { return new Type(namespace, identifier, parent); }
  private static final class Type implements ErrorType {
    private final String namespace, identifier;
    private final ErrorType parent;
    Type(String namespace, String identifier, ErrorType parent) { this.namespace = namespace; this.identifier = identifier; this.parent = parent; }
    public String getIdentifier() { return identifier; }
    public String getNamespace() { return namespace; }
    public ErrorType getParentErrorType() { return parent; }
    public boolean equals(Object o) { return o instanceof ErrorType && Objects.equals(namespace, ((ErrorType) o).getNamespace()) && Objects.equals(identifier, ((ErrorType) o).getIdentifier()); }
    public int hashCode() { return Objects.hash(namespace, identifier); }
    public String toString() { return namespace + ":" + identifier; }
  }
}
