package com.garletia.mule.munit.recording.commons.wrappers;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.joining;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import javax.validation.constraints.NotNull;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

/**
 * Recorded representation of {@link org.mule.runtime.api.metadata.TypedValue}.
 * <p>
 * Value container for a recorded message value or attribute.
 */
public abstract class RecordedTypedValue implements KryoSerializable {

  private static final transient String TRANSFORM_SCRIPT;

  static {
    // The script is loaded once per class load; a missing resource fails the static initializer
    // and leaves the class unusable.
    try (InputStream stream = requireNonNull(RecordedTypedValue.class.getClassLoader()
        .getResource("transform.dwl"))
        .openStream()) {

      final StringBuilder builder = new StringBuilder();
      // This relies on available() reporting the remaining bytes, and each byte is cast to a char,
      // so only single-byte characters come through unchanged.
      while (stream.available() > 0) {
        builder.append((char) stream.read());
      }

      TRANSFORM_SCRIPT = builder.toString();
    } catch (Exception cause) {
      throw new RuntimeException(cause);
    }
  }

  /**
   * This is a plain static field with no synchronization, so concurrent calls may produce the same
   * binding name.
   */
  private static long bindingCounter = 0;

  private RecordedMediaType mediaType;

  /**
   * Constructor.
   * Will be invoked ONLY from sub-classes
   *
   * @param mediaType the associated media type
   */
  private RecordedTypedValue(final RecordedMediaType mediaType) {
    this.mediaType = mediaType;
  }

  /**
   * This constructor is needed for Kryo deserialization
   */
  @SuppressWarnings("unused")
  private RecordedTypedValue() {}

  /**
   * @return the media metadata about this value
   */
  @NotNull
  public RecordedMediaType getMediaType() {
    return mediaType;
  }

  /**
   * @return the recorded value
   */
  @NotNull
  public abstract Object getValue();

  /**
   * Creates a new {@link RecordedTypedValue} from a typed value, transforming it through a DataWeave script.
   *
   * @param expressionLanguage the expression language used to evaluate dataWeave expressions
   * @param typedValue the value to be recorded
   * @param <T> the generic type of the recorded value
   * @return the created recorded value, evaluated with the mimeType metadata
   */
  @NotNull
  public static <T> RecordedTypedValue valueOf(@NotNull final ExpressionLanguage expressionLanguage,
                                               @NotNull final TypedValue<T> typedValue) {

    requireNonNull(expressionLanguage, "The expression language may not be null");
    requireNonNull(typedValue, "The typed value may not be null");

    final RecordedMediaType mediaType = new RecordedMediaType(typedValue.getDataType().getMediaType());

    // Each evaluation binds the value under a new binding name
    final String bindingName = "binding" + Long.toUnsignedString(++bindingCounter);
    final BindingContext context = BindingContext.builder().addBinding(bindingName, typedValue).build();
    // The loaded script must define transform; this line appends an output header and a call on
    // the bound value, e.g. "output application/java --- transform(binding3)".
    final String transformScript = TRANSFORM_SCRIPT + format("output application/java --- transform(%s)", bindingName);

    return valueOf(expressionLanguage.evaluate(transformScript, context).getValue(), mediaType);
  }

  /**
   * Creates a new {@link RecordedTypedValue} from a non-typed value.
   * <p>
   * This will create a particular instance depending of the value type, it will never directly return this class.
   *
   * @param value the value to be recorded
   * @param mediaType the associated media type
   * @return the created recorded value
   */
  protected static RecordedTypedValue valueOf(final Object value, final RecordedMediaType mediaType) {
    // Map is tested before List, and anything that is neither, including null, becomes its
    // String.valueOf text, e.g. null becomes "null".
    if (value instanceof Map) {
      // The map keys are expected to be decimal integer strings, and each value a map with "key",
      // "value" and optional "attributes" and "namespace" entries.
      return new RecordedTypedMap((Map<String, Map<String, ?>>) value, mediaType);
    }
    if (value instanceof List) {
      return new RecordedTypedList((List<?>) value, mediaType);
    }

    return new RecordedTypedSimpleValue(String.valueOf(value), mediaType);
  }

  /**
   * @inheritDoc
   */
  @Override
  public final boolean equals(final Object other) {
    if (!(other instanceof RecordedTypedValue)) {
      return false;
    }

    // Exact class equality keeps a map, a list and a simple value unequal even when their media
    // types match.
    if (other.getClass() != this.getClass()) {
      return false;
    }

    if (other == this) {
      return true;
    }

    final RecordedTypedValue that = (RecordedTypedValue) other;

    return Objects.equals(this.getMediaType(), that.getMediaType())
        && Objects.equals(this.getValue(), that.getValue());
  }

  /**
   * @inheritDoc
   */
  @Override
  public final int hashCode() {
    return Objects.hash(getMediaType(), getValue());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void write(final Kryo kryo, final Output output) {
    // Subclasses call this first, so the media type always precedes their own content in the
    // stream.
    kryo.writeObject(output, mediaType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void read(final Kryo kryo, final Input input) {
    mediaType = kryo.readObject(input, RecordedMediaType.class);
  }

  /**
   * Representation of a JSON Object or an XML Element.
   */
  public final static class RecordedTypedMap extends RecordedTypedValue {

    private Map<Integer, Entry> content;

    /**
     * Constructor
     *
     * @param map the input
     */
    private RecordedTypedMap(final Map<String, Map<String, ?>> map, final RecordedMediaType mediaType) {
      super(mediaType);
      // A TreeMap orders entries by their integer index, so iteration follows the recorded order,
      // e.g. keys "10","2" become 2 then 10.
      this.content = new TreeMap<>();

      for (String key : map.keySet()) {
        final Map<String, ?> entryMap = map.get(key);

        final String name = (String) entryMap.get("key");
        Object srcValue = entryMap.get("value");
        Map<String, String> attributes = (Map<String, String>) entryMap.getOrDefault("attributes", null);
        Map<String, String> namespace =
            (Map<String, String>) ((Map<String, Object>) entryMap).getOrDefault("namespace", Collections.emptyMap());
        String namespacePrefix = namespace.getOrDefault("prefix", null);
        String namespaceUri = namespace.getOrDefault("uri", null);

        final Key entryKey = new Key(name, attributes, namespacePrefix, namespaceUri);

        // A key that is not an integer throws NumberFormatException; duplicate integers such as
        // "1" and "01" overwrite each other.
        content.put(Integer.parseInt(key), new Entry(entryKey, srcValue));
      }

      content = Collections.unmodifiableMap(content);
    }

    /**
     * This constructor is needed for Kryo deserialization
     */
    @SuppressWarnings("unused")
    private RecordedTypedMap() {}

    /**
     * @return the recorded value
     */
    @Override
    @NotNull
    public Map<Integer, Entry> getValue() {
      return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      final String content = getValue()
          .values()
          .stream()
          .map(entry -> format("%s: %s", entry.getKey(), entry.getValue()))
          .collect(joining(", "));

      // The media type is left out when it prints as "Media Type {}", so empty metadata does not
      // clutter the output.
      return !getMediaType().toString().equals("Media Type {}")
          ? format("Typed Value {media type: %s, content: {%s}}", getMediaType(), content)
          : format("Typed Value {content: {%s}}", content);
    }

    @Override
    public void write(final Kryo kryo, final Output output) {
      super.write(kryo, output);
      // The count is written before the pairs so that read knows how many index and entry pairs
      // follow.
      output.writeInt(content.size());

      for (int key : content.keySet()) {
        output.writeInt(key);
        kryo.writeObject(output, content.get(key));
      }
    }

    @Override
    public void read(final Kryo kryo, final Input input) {
      super.read(kryo, input);
      this.content = new TreeMap<>();

      // read values
      int size = input.readInt();
      for (int i = 0; i < size; i++) {
        // Each index is read before its entry, matching the write order.
        content.put(input.readInt(), kryo.readObject(input, RecordedTypedMap.Entry.class));
      }

      this.content = Collections.unmodifiableMap(this.content);
    }

    public final static class Key implements KryoSerializable {

      private String name;
      private Map<String, String> attributes;
      private String prefix;
      private String uri;

      /**
       * Constructor.
       *
       * @param name              Name of current element.
       * @param attributes        Attributes of current element (Optional).
       * @param namespacePrefix   Prefix that defines the namespace (Optional).
       * @param namespaceUri      URI of the namespace for this element (Optional).
       * @throws IllegalArgumentException if {@code name} is blank
       */
      public Key(@NotNull final String name, final Map<String, String> attributes,
                 final String namespacePrefix, final String namespaceUri)
          throws IllegalArgumentException {
        // An empty or null name is rejected; a name made only of spaces is accepted.
        if (name == null || "".equals(name)) {
          throw new IllegalArgumentException("The name must not be empty");
        }

        this.name = name;
        this.prefix = namespacePrefix;
        this.uri = namespaceUri;
        // Attributes are copied into a sorted, unmodifiable map, so later changes to the caller's
        // map have no effect and both equality and serialization order are stable.
        this.attributes = new TreeMap<>();

        if (attributes != null) {
          this.attributes.putAll(attributes);
        }

        this.attributes = Collections.unmodifiableMap(this.attributes);
      }

      /**
       * Convenience constructor without attributes and namespace.
       *
       * @param name Name of current element.
       */
      public Key(@NotNull final String name) {
        this(name, null, null, null);
      }

      /**
       * This constructor is needed for Kryo deserialization
       */
      @SuppressWarnings("unused")
      private Key() {}

      /**
       * @return Name of current element.
       */
      @NotNull
      public String getName() {
        return this.name;
      }

      /**
       * @return Attributes of current element.
       */
      @NotNull
      public Map<String, String> getAttributes() {
        return this.attributes;
      }

      /**
       * @return Prefix that defines the namespace for this element (Optional).
       */
      @NotNull
      public Optional<String> getNamespacePrefix() {
        return Optional.ofNullable(prefix);
      }

      /**
       * @return URI of the namespace for this element (Optional).
       */
      @NotNull
      public Optional<String> getNamespaceUri() {
        return Optional.ofNullable(uri);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
        // A present prefix is joined with '#', e.g. prefix "ns" and name "a" give "ns#a".
        String namespacePrefix = this.getNamespacePrefix().isPresent() ? format("%s#", this.getNamespacePrefix().get()) : "";
        String elementName = this.getName();
        String elementAttributes = this.getAttributes().isEmpty() ? ""
            : " @(" +
                this.getAttributes().entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> format("%s: %s", entry.getKey(), entry.getValue()))
                    .collect(joining(", "))
                + ")";

        return namespacePrefix + elementName + elementAttributes;
      }

      /**
       * @param object Object to evaluate.
       * @inheritDoc
       */
      @Override
      public boolean equals(Object object) {
        if (!(object instanceof Key)) {
          return false;
        }

        if (object == this) {
          return true;
        }

        Key that = (Key) object;
        return Objects.equals(this.name, that.name)
            && Objects.equals(this.attributes, that.attributes)
            && Objects.equals(this.prefix, that.prefix)
            && Objects.equals(this.uri, that.uri);
      }

      /**
       * @inheritDoc
       */
      @Override
      public int hashCode() {
        // Hashing the Optionals agrees with equals on the raw fields, because Optional equality
        // follows its content.
        return Objects.hash(getName(), getAttributes(), getNamespacePrefix(), getNamespaceUri());
      }

      @Override
      public void write(final Kryo kryo, final Output output) {
        // The name is written without a null marker, so it must be non-null; the constructor
        // guarantees this.
        kryo.writeObject(output, name);
        kryo.writeObjectOrNull(output, prefix, String.class);
        kryo.writeObjectOrNull(output, uri, String.class);
        // The size is written before the key and value pairs, and read reads it first.
        output.writeInt(attributes.size());

        for (String attributeKey : attributes.keySet()) {
          kryo.writeObjectOrNull(output, attributeKey, String.class);
          kryo.writeObjectOrNull(output, attributes.get(attributeKey), String.class);
        }
      }

      @Override
      public void read(final Kryo kryo, final Input input) {
        this.name = kryo.readObject(input, String.class);
        this.prefix = kryo.readObjectOrNull(input, String.class);
        this.uri = kryo.readObjectOrNull(input, String.class);
        this.attributes = new TreeMap<>();

        int size = input.readInt();
        for (int i = 0; i < size; i++) {
          attributes.put(kryo.readObjectOrNull(input, String.class), kryo.readObjectOrNull(input, String.class));
        }

        this.attributes = Collections.unmodifiableMap(this.attributes);
      }
    }

    /**
     * Represents an entry for an XML Document or a JSON Object.
     */
    public final static class Entry implements KryoSerializable {

      private Key key;
      private RecordedTypedValue value;

      /**
       * Constructor
       *
       * @param key    Key of the entry.
       * @param value Value of the entry.
       */
      private Entry(Key key, Object value) {
        this.key = key;
        // Nested values always get the ANY media type; only the top-level value keeps the real
        // type.
        this.value = RecordedTypedValue.valueOf(value, new RecordedMediaType(MediaType.ANY));
      }

      /**
       * This constructor is needed for Kryo deserialization
       */
      @SuppressWarnings("unused")
      private Entry() {}

      /**
       * @return Key of the entry.
       */
      public Key getKey() {
        return key;
      }

      /**
       * @return Value of the entry.
       */
      public RecordedTypedValue getValue() {
        return value;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
        if (this.getKey().getNamespaceUri().isPresent()) {
          return format("Entry {key : %s, value : %s, namespace: %s}", this.getKey(), this.getValue(),
                        this.getKey().getNamespaceUri().get());
        } else {
          return format("Entry {key : %s, value : %s}", this.getKey(), this.getValue());
        }

      }

      /**
       * @param object Object to evaluate.
       * @inheritDoc
       */
      @Override
      public boolean equals(Object object) {
        if (!(object instanceof Entry)) {
          return false;
        }

        if (object == this) {
          return true;
        }

        Entry that = (Entry) object;

        return Objects.equals(this.key, that.key) && Objects.equals(this.value, that.value);
      }

      /**
       * @inheritDoc
       */
      @Override
      public int hashCode() {
        return Objects.hash(key, value);
      }

      @Override
      public void write(final Kryo kryo, final Output output) {
        kryo.writeObject(output, key);
        // The value is written with its class because it may be any of the three subclasses.
        kryo.writeClassAndObject(output, value);
      }

      @Override
      public void read(final Kryo kryo, final Input input) {
        this.key = kryo.readObject(input, Key.class);
        this.value = (RecordedTypedValue) kryo.readClassAndObject(input);
      }
    }

  }

  /**
   * Representation of a JSON Array, this array can contain Json entities which can not have a key.
   * <p>
   * These entities are: Objects, Arrays, Literals and XmlElements
   */
  public final static class RecordedTypedList extends RecordedTypedValue {

    private List<RecordedTypedValue> content;

    /**
     * Constructor
     */
    private RecordedTypedList(final List<?> list, final RecordedMediaType mediaType) {
      super(mediaType);
      content = new ArrayList<>(list.size());
      // Each element is wrapped recursively, so nested lists and maps become RecordedTypedList and
      // RecordedTypedMap with the ANY media type.
      list.forEach(value -> content.add(RecordedTypedValue.valueOf(value, new RecordedMediaType(MediaType.ANY))));
      content = Collections.unmodifiableList(content);
    }

    /**
     * This constructor is needed for Kryo deserialization
     */
    @SuppressWarnings("unused")
    private RecordedTypedList() {}

    /**
     * @return the recorded value
     */
    @Override
    @NotNull
    public List<RecordedTypedValue> getValue() {
      return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      final String content = getValue()
          .stream()
          .map(Object::toString)
          .collect(joining(", "));

      return !getMediaType().toString().equals("Media Type {}")
          ? format("Typed Value {media type: %s, content: [%s]}", getMediaType(), content)
          : format("Typed Value {content: [%s]}", content);
    }

    @Override
    public void write(final Kryo kryo, final Output output) {
      super.write(kryo, output);
      output.writeInt(content.size());
      // Each element is written with its class so that read can rebuild mixed subclasses.
      content.forEach(value -> kryo.writeClassAndObject(output, value));
    }

    @Override
    public void read(final Kryo kryo, final Input input) {
      super.read(kryo, input);

      int size = input.readInt();
      content = new ArrayList<>(size);
      for (int i = 0; i < size; i++) {
        content.add((RecordedTypedValue) kryo.readClassAndObject(input));
      }

      content = Collections.unmodifiableList(content);
    }
  }

  /**
   * Representation of the Literals of a JsonDocument: Boolean, Number or plainText.
   */
  public final static class RecordedTypedSimpleValue extends RecordedTypedValue {

    private String content;

    /**
     * Constructor
     *
     * @param script content of the value
     */
    private RecordedTypedSimpleValue(final String script, RecordedMediaType mediaType) {
      super(mediaType);
      this.content = script;
    }

    /**
     * This constructor is needed for Kryo deserialization
     */
    @SuppressWarnings("unused")
    private RecordedTypedSimpleValue() {}

    /**
     * @return the recorded value
     */
    @Override
    @NotNull
    public String getValue() {
      return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return !getMediaType().toString().equals("Media Type {}")
          ? format("Typed Value {media type: %s, content: \"%s\"}", getMediaType(), getValue())
          : format("Typed Value {content: \"%s\"}", getValue());
    }

    @Override
    public void write(final Kryo kryo, final Output output) {
      super.write(kryo, output);
      // Content is written without a null marker; valueOf always passes a String.valueOf result,
      // so it is never null.
      kryo.writeObject(output, content);
    }

    @Override
    public void read(final Kryo kryo, final Input input) {
      super.read(kryo, input);
      this.content = kryo.readObject(input, String.class);
    }

  }
}
