// Stand-in for the runtime host type org.mule.metadata.api.builder.ObjectTypeBuilder: called members only.
package org.mule.metadata.api.builder;

import java.util.ArrayList;
import java.util.List;
import org.mule.metadata.api.annotation.TypeIdAnnotation;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.api.model.ObjectFieldType;
import org.mule.metadata.api.model.ObjectType;
public class ObjectTypeBuilder implements TypeBuilder<ObjectType> {
  private final MetadataFormat format;
  private String id;
  private final List<FieldBuilder> fields = new ArrayList<>();
  ObjectTypeBuilder(MetadataFormat format) { this.format = format; }
  public ObjectTypeBuilder id(String id) { this.id = id; return this; }
  public FieldBuilder addField() { FieldBuilder f = new FieldBuilder(); fields.add(f); return f; }
  @Override public ObjectType build() {
    List<ObjectFieldType> built = new ArrayList<>();
    for (FieldBuilder f : fields) {
      built.add(new BaseTypeBuilder.Field(format, f.key, f.value));
    }
    BaseTypeBuilder.Obj type = new BaseTypeBuilder.Obj(format, built);
    if (id != null) {
      type.annotate(new TypeIdAnnotation(id));
    }
    return type;
  }
  public static final class FieldBuilder {
    private String key;
    private MetadataType value;
    public FieldBuilder key(String key) { this.key = key; return this; }
    public FieldBuilder value(MetadataType value) { this.value = value; return this; }
  }
}
