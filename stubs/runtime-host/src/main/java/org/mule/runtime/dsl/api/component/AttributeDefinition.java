// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.AttributeDefinition: called members only.
package org.mule.runtime.dsl.api.component;

/** Where a constructor argument or setter value of a component comes from in the app's configuration. */
public final class AttributeDefinition {
  public enum Kind { SIMPLE_PARAMETER, REFERENCE_PARAMETER, CHILD, CHILD_COLLECTION, FIXED_REFERENCE, REFERENCE_OBJECT }
  private final Kind kind;
  private final String name;
  private final Class<?> type;
  private final TypeConverter converter;
  private final Object defaultValue;
  private final String wrapperIdentifier;
  private AttributeDefinition(Builder b) {
    this.kind = b.kind;
    this.name = b.name;
    this.type = b.type;
    this.converter = b.converter;
    this.defaultValue = b.defaultValue;
    this.wrapperIdentifier = b.wrapperIdentifier;
  }
  public Kind getKind() { return kind; }
  /** The attribute or referenced object name, for parameters and fixed references. */
  public String getName() { return name; }
  /** The child type, for child configurations. */
  public Class<?> getType() { return type; }
  public TypeConverter getConverter() { return converter; }
  public Object getDefaultValue() { return defaultValue; }
  public String getWrapperIdentifier() { return wrapperIdentifier; }
  public static final class Builder {
    private Kind kind;
    private String name;
    private Class<?> type;
    private TypeConverter converter;
    private Object defaultValue;
    private String wrapperIdentifier;
    private Builder(Kind kind) { this.kind = kind; }
    public static Builder fromSimpleParameter(String name) { Builder b = new Builder(Kind.SIMPLE_PARAMETER); b.name = name; return b; }
    public static Builder fromSimpleParameter(String name, TypeConverter<?, ?> converter) {
      Builder b = fromSimpleParameter(name);
      b.converter = converter;
      return b;
    }
    public static Builder fromSimpleReferenceParameter(String name) { Builder b = new Builder(Kind.REFERENCE_PARAMETER); b.name = name; return b; }
    public static Builder fromChildConfiguration(Class<?> type) { Builder b = new Builder(Kind.CHILD); b.type = type; return b; }
    public static Builder fromChildCollectionConfiguration(Class<?> type) { Builder b = new Builder(Kind.CHILD_COLLECTION); b.type = type; return b; }
    public static Builder fromFixedReference(String name) { Builder b = new Builder(Kind.FIXED_REFERENCE); b.name = name; return b; }
    /** The object of the given type that the host holds (e.g. the app's context). */
    public static Builder fromReferenceObject(Class<?> type) { Builder b = new Builder(Kind.REFERENCE_OBJECT); b.type = type; return b; }
    public Builder withDefaultValue(Object defaultValue) { this.defaultValue = defaultValue; return this; }
    public Builder withWrapperIdentifier(String wrapperIdentifier) { this.wrapperIdentifier = wrapperIdentifier; return this; }
    public AttributeDefinition build() { return new AttributeDefinition(this); }
  }
}
