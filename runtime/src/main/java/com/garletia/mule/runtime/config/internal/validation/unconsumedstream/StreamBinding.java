package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.util.Objects;

import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.builder.ObjectTypeBuilder;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.message.api.el.TypeBindings;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.core.internal.expression.util.ExpressionUtils;

/**
 * Represents a reference to a stream-carrying expression inside a route chain.
 * <p>
 * The wrapped expression can either be the payload ({@code payload}) or a variable ({@code vars.<name>}).
 * Consumption of a binding is detected via expression type resolution: a stream marker array is bound to
 * the binding location and then the downstream expression is resolved through {@link ExpressionLanguageMetadataService}. If
 * the resulting output type still carries a marker anywhere (including a marker array passed through unchanged) the binding is
 * not consumed; when the marker is fully replaced by a non-marker output type, the binding is consumed.
 */
class StreamBinding {

  /** Internal marker used only during analysis. Uses a reserved "__" prefix to avoid collision with real types. */
  private static final String MARKER_TYPE_ID = "__stream_consumption_marker__";
  /**
   * Markers are recognised by this type id on an object type, not by identity, so a copy produced
   * by the resolver still matches.
   */
  private static final MetadataType STREAM_MARKER_TYPE =
      BaseTypeBuilder.create(MetadataFormat.JAVA).objectType().id(MARKER_TYPE_ID).build();
  /**
   * Bound as an array of markers so the bound value looks like a collection to the expression
   * language.
   */
  private static final MetadataType STREAM_MARKER_ARRAY_TYPE =
      BaseTypeBuilder.create(MetadataFormat.JAVA).arrayType().of(STREAM_MARKER_TYPE).build();

  /**
   * Resolver warnings and errors are dropped; an expression that fails to resolve is judged only
   * by the output type returned.
   */
  private static final ExpressionLanguageMetadataService.MessageCallback NO_OP_CALLBACK =
      new ExpressionLanguageMetadataService.MessageCallback() {

        @Override
        public void warning(String message, ExpressionLanguageMetadataService.MessageLocation location) {
          // Diagnostics are ignored during analysis.
        }

        @Override
        public void error(String message, ExpressionLanguageMetadataService.MessageLocation location) {
          // Diagnostics are ignored during analysis.
        }
      };

  enum Type {
    PAYLOAD, VARIABLE
  }

  private final Type type;
  private final String variableName;
  private final ExpressionLanguageMetadataService metadataService;

  private StreamBinding(Type type, String variableName, ExpressionLanguageMetadataService metadataService) {
    this.type = type;
    this.variableName = variableName;
    this.metadataService = Objects.requireNonNull(metadataService);
  }

  static StreamBinding payload(ExpressionLanguageMetadataService metadataService) {
    return new StreamBinding(Type.PAYLOAD, null, metadataService);
  }

  static StreamBinding variable(String name, ExpressionLanguageMetadataService metadataService) {
    return new StreamBinding(Type.VARIABLE, name, metadataService);
  }

  boolean isPayload() {
    return type == Type.PAYLOAD;
  }

  boolean isReferencedIn(String expression) {
    if (isPayload()) {
      // Whole-word match: "payloads" or "mypayload" do not count, but "payload" inside a string
      // literal does.
      return containsWord(expression, "payload");
    }
    // Example: for variable "x", "vars.x.foo" matches while "vars.xy" does not, because the
    // character after the word is checked.
    return containsWord(expression, "vars." + variableName);
  }

  /**
   * Returns whether the header of the given expression (the part before {@code ---}) has the {@code deferred=true}
   * directive.
   */
  static boolean isDeferredExpression(String expression) {
    if (expression == null) {
      return false;
    }
    final int separatorIdx = expression.indexOf("---");
    // Without a "---" separator the whole expression is treated as header.
    final String header = separatorIdx >= 0 ? expression.substring(0, separatorIdx) : expression;
    // Plain substring test: spacing such as "deferred = true" is not recognised.
    return header.contains("deferred=true");
  }

  /**
   * Checks whether {@code word} occurs in the expression as a whole word, i.e. not preceded or followed by an
   * identifier character (letters, digits, {@code _} and {@code $}).
   *
   * @param expression Expression String.
   * @param word Word to look for.
   * @return True if the word occurs in the expression as a whole word.
   */
  private static boolean containsWord(String expression, String word) {
    // The search restarts one character after each hit, so overlapping occurrences are also tried.
    for (int idx = expression.indexOf(word); idx >= 0; idx = expression.indexOf(word, idx + 1)) {
      final boolean startOk = idx == 0 || !isIdentifierChar(expression.charAt(idx - 1));
      final int endIdx = idx + word.length();
      // A match ending at the last character is accepted without looking past the end.
      final boolean endOk = endIdx >= expression.length() || !isIdentifierChar(expression.charAt(endIdx));
      if (startOk && endOk) {
        return true;
      }
    }
    return false;
  }

  private static boolean isIdentifierChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '$';
  }

  /**
   * Determines whether this binding is consumed by the given expression using the metadata resolver as source of truth.
   * A stream marker (array wrapping the marker object) is bound to the binding location, the downstream expression is
   * resolved, and the result is checked for a marker anywhere in the output type.
   *
   * @param expression the raw expression to resolve
   * @return {@code true} if the expression references this binding and no marker remains in its output type,
   *         {@code false} otherwise
   */
  boolean isConsumedBy(String expression) {
    // An expression that never mentions the binding is reported as not consuming it, without
    // calling the resolver.
    if (!isReferencedIn(expression)) {
      return false;
    }
    MetadataType outputType = propagateMarkerThroughExpression(expression);
    // Consumption occurs only when the marker is fully replaced by a non-marker output type; pass-through
    // still yields arrays of markers
    return !containsMarker(outputType);
  }

  /**
   * Determines whether this binding is <b>passed through</b> unchanged by the given expression: the resolved output
   * type is the stream marker array itself.
   *
   * @param expression the raw expression to resolve
   * @return {@code true} if the expression references this binding and its output type is a marker array,
   *         {@code false} otherwise
   */
  boolean isPassthrough(String expression) {
    if (!isReferencedIn(expression)) {
      return false;
    }
    MetadataType outputType = propagateMarkerThroughExpression(expression);
    // Stricter than containsMarker: only an output that is exactly an array of markers counts, not
    // a marker nested in a larger structure.
    return isMarkerArray(outputType);
  }

  /**
   * Binds a {@link #STREAM_MARKER_TYPE} (wrapped in an array) at this binding's location, resolves the given expression
   * through the {@link ExpressionLanguageMetadataService}, and returns the resulting output type.
   * <p>
   * The expression delimiters are stripped before resolving; if that yields nothing, the raw expression is used.
   *
   * @param expression the raw expression
   * @return the output type of running the resolver on a marker-bound payload or variable
   */
  private MetadataType propagateMarkerThroughExpression(String expression) {
    final String stripped;
    {
      // Falls back to the raw text when no delimiters can be stripped.
      String unfixed = ExpressionUtils.getUnfixedExpression(expression);
      stripped = unfixed != null ? unfixed : expression;
    }

    final TypeBindings.Builder bindingsBuilder = TypeBindings.builder();
    if (isPayload()) {
      bindingsBuilder.addBinding("payload", STREAM_MARKER_ARRAY_TYPE);
    } else {
      // Only the named variable is bound under "vars"; references to other variables resolve
      // without a type.
      final ObjectTypeBuilder varsBuilder = BaseTypeBuilder.create(MetadataFormat.JAVA).objectType();
      varsBuilder.addField()
          .key(variableName)
          .value(STREAM_MARKER_ARRAY_TYPE);
      bindingsBuilder.addBinding("vars", varsBuilder.build());
    }
    return metadataService.getOutputType(bindingsBuilder.build(), stripped, NO_OP_CALLBACK);
  }

  private static boolean isMarker(MetadataType type) {
    return type instanceof ObjectType
        && type.getAnnotation(TypeIdAnnotation.class)
            .map(a -> MARKER_TYPE_ID.equals(a.getValue()))
            .orElse(false);
  }

  /**
   * Returns {@code true} if the given output type is an array whose item type is the stream marker.
   * That is the signature of a pass-through: the downstream expression returned the stream marker array unchanged.
   */
  private static boolean isMarkerArray(MetadataType type) {
    // Example: payload mapped to itself yields the marker array, so both this and containsMarker
    // hold; "payload[0]" yields a bare marker, which is not a marker array but still contains one.
    return type instanceof ArrayType arrayType && isMarker(arrayType.getType());
  }

  private static boolean containsMarker(MetadataType type) {
    // The marker itself is checked before descending, so a bare marker output counts as not
    // consumed.
    if (isMarker(type)) {
      return true;
    }
    if (type instanceof ObjectType objectType) {
      return objectType.getFields().stream().anyMatch(field -> containsMarker(field.getValue()));
    } else if (type instanceof ArrayType arrayType) {
      return containsMarker(arrayType.getType());
    } else if (type instanceof UnionType unionType) {
      return unionType.getTypes().stream().anyMatch(StreamBinding::containsMarker);
    }
    return false;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StreamBinding that)) {
      return false;
    }
    // The metadata service is left out of equality, so bindings built with different services
    // still compare equal.
    return type == that.type && Objects.equals(variableName, that.variableName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, variableName);
  }

  @Override
  public String toString() {
    return isPayload() ? "payload" : "vars." + variableName;
  }
}
