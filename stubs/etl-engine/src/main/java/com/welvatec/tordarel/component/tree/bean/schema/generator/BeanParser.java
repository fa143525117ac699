// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.generator.BeanParser (the ETL engine and its designer GUI): called members only.
// Expands a Java object's structure with the types it refers to: a typed node of a bean class gets a node for each
// property the strategy finds (getters: getX()/isX(); setters: setX(value)), named after the property; collections and
// arrays become collection nodes of their item type, maps map nodes. Simple types (primitives, java.*, enums) stay
// leaves, and a type is not expanded again inside itself.
package com.welvatec.tordarel.component.tree.bean.schema.generator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject;
import com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef;

public class BeanParser {
  public static com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject addReferencedTypes(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject root, java.lang.ClassLoader loader, com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy strategy) {
    expand(root, loader, strategy);
    return root;
  }

  private static void expand(SchemaObject node, ClassLoader loader, PropertyResolutionStrategy strategy) {
    if (node instanceof TypedObjectRef) {
      TypedObject typed = ((TypedObjectRef) node).getTypedObject();
      if (typed == null || typed.getType() == null || typed.getChildren() != null || expandedAbove(node, typed.getType())) { return; }
      Class<?> type;
      try {
        type = Class.forName(typed.getType(), false, loader);
      } catch (ClassNotFoundException e) {
        return;
      }
      if (isSimple(type)) { return; }
      for (Map.Entry<String, Type> property : properties(type, strategy).entrySet()) {
        SchemaObject child = node(node, property.getValue());
        child.setName(property.getKey());
        typed.addChild(child);
      }
    }
    SchemaObject[] children = node.getChildren();
    if (children != null) {
      for (SchemaObject child : children) { expand(child, loader, strategy); }
    }
  }

  private static boolean expandedAbove(SchemaObject node, String type) {
    for (SchemaObject above = node.getParent(); above != null; above = above.getParent()) {
      if (type.equals(above.toJavaTypeString())) { return true; }
    }
    return false;
  }

  private static SchemaObject node(SchemaObject parent, Type type) {
    Class<?> raw = raw(type);
    if (raw.isArray() && raw != byte[].class) {
      SchemaCollection collection = new SchemaCollection(parent);
      collection.setItem(node(collection, raw.getComponentType()));
      return collection;
    }
    if (Collection.class.isAssignableFrom(raw)) {
      SchemaCollection collection = new SchemaCollection(parent);
      collection.setItem(node(collection, argument(type, 0)));
      return collection;
    }
    if (Map.class.isAssignableFrom(raw)) {
      SchemaMap map = new SchemaMap(parent);
      map.setKey(node(map, argument(type, 0)));
      map.setValue(node(map, argument(type, 1)));
      return map;
    }
    return new TypedObjectRef(parent, new TypedObject(raw.getName()));
  }

  private static Map<String, Type> properties(Class<?> type, PropertyResolutionStrategy strategy) {
    Map<String, Type> result = new TreeMap<>();
    for (Method method : type.getMethods()) {
      if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class) { continue; }
      String name = method.getName();
      if (strategy == PropertyResolutionStrategy.SETTERS) {
        if (name.length() > 3 && name.startsWith("set") && method.getParameterCount() == 1) {
          result.put(decapitalize(name.substring(3)), method.getGenericParameterTypes()[0]);
        }
      } else if (method.getParameterCount() == 0) {
        if (name.length() > 3 && name.startsWith("get")) {
          result.put(decapitalize(name.substring(3)), method.getGenericReturnType());
        } else if (name.length() > 2 && name.startsWith("is") && method.getReturnType() == boolean.class) {
          result.put(decapitalize(name.substring(2)), method.getGenericReturnType());
        }
      }
    }
    return result;
  }

  private static boolean isSimple(Class<?> type) {
    return type.isPrimitive() || type.isEnum() || type.isArray() || type.getName().startsWith("java.") || type.getName().startsWith("javax.");
  }

  private static Class<?> raw(Type type) {
    if (type instanceof Class) { return (Class<?>) type; }
    if (type instanceof ParameterizedType) { return raw(((ParameterizedType) type).getRawType()); }
    return Object.class;
  }

  private static Type argument(Type type, int index) {
    if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments().length > index) {
      return ((ParameterizedType) type).getActualTypeArguments()[index];
    }
    return Object.class;
  }

  private static String decapitalize(String name) {
    return name.length() > 1 && Character.isUpperCase(name.charAt(1)) ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }
}
