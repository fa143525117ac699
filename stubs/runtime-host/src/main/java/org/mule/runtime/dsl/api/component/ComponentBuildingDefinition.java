// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.ComponentBuildingDefinition: called members only.
package org.mule.runtime.dsl.api.component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
/** How the host builds the object of one configuration element (namespace:identifier). */
public final class ComponentBuildingDefinition<T> {
  private final String namespace;
  private final String identifier;
  private final TypeDefinition<T> typeDefinition;
  private final Class<?> objectFactoryType;
  private final String registrationName;
  private final List<AttributeDefinition> constructorAttributes;
  private final List<Map.Entry<String, AttributeDefinition>> setterAttributes;
  private ComponentBuildingDefinition(Builder<T> b) {
    this.namespace = b.namespace;
    this.identifier = b.identifier;
    this.typeDefinition = b.typeDefinition;
    this.objectFactoryType = b.objectFactoryType;
    this.registrationName = b.registrationName;
    this.constructorAttributes = Collections.unmodifiableList(new ArrayList<>(b.constructorAttributes));
    this.setterAttributes = Collections.unmodifiableList(new ArrayList<>(b.setterAttributes));
  }
  public String getNamespace() { return namespace; }
  public String getIdentifier() { return identifier; }
  public TypeDefinition<T> getTypeDefinition() { return typeDefinition; }
  public Class<?> getObjectFactoryType() { return objectFactoryType; }
  public String getRegistrationName() { return registrationName; }
  public List<AttributeDefinition> getConstructorAttributeDefinition() { return constructorAttributes; }
  /** Setter name and attribute, in declaration order; a setter may appear more than once. */
  public List<Map.Entry<String, AttributeDefinition>> getSetterParameterDefinitions() { return setterAttributes; }

  /** Each with... gives a new builder, so one base builder can start many definitions. */
  public static final class Builder<T> {
    private String namespace;
    private String identifier;
    private TypeDefinition<T> typeDefinition;
    private Class<?> objectFactoryType;
    private String registrationName;
    private List<AttributeDefinition> constructorAttributes = new ArrayList<>();
    private List<Map.Entry<String, AttributeDefinition>> setterAttributes = new ArrayList<>();
    public Builder() {}
    private Builder<T> copy() {
      Builder<T> b = new Builder<>();
      b.namespace = namespace;
      b.identifier = identifier;
      b.typeDefinition = typeDefinition;
      b.objectFactoryType = objectFactoryType;
      b.registrationName = registrationName;
      b.constructorAttributes = new ArrayList<>(constructorAttributes);
      b.setterAttributes = new ArrayList<>(setterAttributes);
      return b;
    }
    public Builder<T> withNamespace(String namespace) { Builder<T> b = copy(); b.namespace = namespace; return b; }
    public Builder<T> withIdentifier(String identifier) { Builder<T> b = copy(); b.identifier = identifier; return b; }
    public Builder<T> withTypeDefinition(TypeDefinition typeDefinition) { Builder<T> b = copy(); b.typeDefinition = typeDefinition; return b; }
    public Builder<T> withObjectFactoryType(Class<?> objectFactoryType) { Builder<T> b = copy(); b.objectFactoryType = objectFactoryType; return b; }
    public Builder<T> withRegistrationName(String registrationName) { Builder<T> b = copy(); b.registrationName = registrationName; return b; }
    public Builder<T> withConstructorParameterDefinition(AttributeDefinition attribute) {
      Builder<T> b = copy();
      b.constructorAttributes.add(attribute);
      return b;
    }
    public Builder<T> withSetterParameterDefinition(String setter, AttributeDefinition attribute) {
      Builder<T> b = copy();
      b.setterAttributes.add(new java.util.AbstractMap.SimpleImmutableEntry<>(setter, attribute));
      return b;
    }
    public ComponentBuildingDefinition<T> build() { return new ComponentBuildingDefinition<>(this); }
  }
}
