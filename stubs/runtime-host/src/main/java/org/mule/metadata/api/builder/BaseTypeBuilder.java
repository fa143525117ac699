// Stand-in for the runtime host type org.mule.metadata.api.builder.BaseTypeBuilder: called members only.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import org.mule.metadata.api.annotation.TypeAnnotation;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.AnyType;
import org.mule.metadata.api.model.ArrayType;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
import org.mule.metadata.api.model.StringType;
import org.mule.metadata.api.model.UnionType;
import org.mule.metadata.api.model.VoidType;
/** Builds the plain metadata types: object (with an id and fields), array, union, any, string and void. */
public class BaseTypeBuilder {
  private final MetadataFormat format;
  private BaseTypeBuilder(MetadataFormat format) { this.format = format; }
  public static BaseTypeBuilder create(MetadataFormat format) { return new BaseTypeBuilder(format); }
  public ObjectTypeBuilder objectType() { return new ObjectTypeBuilder(format); }
  public ArrayTypeBuilder arrayType() { return new ArrayTypeBuilder(format); }
  public TypeBuilder<AnyType> anyType() { return () -> new Any(format); }
  public TypeBuilder<StringType> stringType() { return () -> new Str(format); }
  public TypeBuilder<VoidType> voidType() { return () -> new Void(format); }
  public UnionType unionOf(MetadataType... types) { return new Union(format, List.of(types)); }

  abstract static class Base implements MetadataType {
    private final MetadataFormat format;
    private final List<TypeAnnotation> annotations = new ArrayList<>();
    Base(MetadataFormat format) { this.format = format; }
    @Override public MetadataFormat getMetadataFormat() { return format; }
    void annotate(TypeAnnotation annotation) { annotations.add(annotation); }
    @Override public <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation) {
      return annotations.stream().filter(annotation::isInstance).map(annotation::cast).findFirst();
    }
  }
  static final class Any extends Base implements AnyType { Any(MetadataFormat f) { super(f); } }
  static final class Str extends Base implements StringType { Str(MetadataFormat f) { super(f); } }
  static final class Void extends Base implements VoidType { Void(MetadataFormat f) { super(f); } }
  static final class Union extends Base implements UnionType {
    private final List<MetadataType> types;
    Union(MetadataFormat f, List<MetadataType> types) { super(f); this.types = types; }
    @Override public List<MetadataType> getTypes() { return types; }
  }
  static final class Arr extends Base implements ArrayType {
    private final MetadataType type;
    Arr(MetadataFormat f, MetadataType type) { super(f); this.type = type; }
    @Override public MetadataType getType() { return type; }
  }
  static final class Obj extends Base implements ObjectType {
    private final Collection<ObjectFieldType> fields;
    Obj(MetadataFormat f, Collection<ObjectFieldType> fields) { super(f); this.fields = fields; }
    @Override public Collection<ObjectFieldType> getFields() { return fields; }
  }
  static final class Field extends Base implements ObjectFieldType {
    private final String key;
    private final MetadataType value;
    Field(MetadataFormat f, String key, MetadataType value) { super(f); this.key = key; this.value = value; }
    @Override public String getKeyName() { return key; }
    @Override public MetadataType getValue() { return value; }
  }
  public static final class ArrayTypeBuilder implements TypeBuilder<ArrayType> {
    private final MetadataFormat format;
    private MetadataType of;
    ArrayTypeBuilder(MetadataFormat format) { this.format = format; }
    public ArrayTypeBuilder of(MetadataType type) { this.of = type; return this; }
    @Override public ArrayType build() { return new Arr(format, of); }
  }
}
