// Stand-in for the host artifact registry.
package org.mule.runtime.core.internal.registry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;

/**
 * Objects by name; lookup by type returns the first assignable one. {@link #inject} fills fields and single-argument
 * setters annotated with {@code @Inject} (jakarta or javax) from the registered objects: by the name of their
 * {@code @Named} when one is registered under it (wrapped for an {@code Optional}), otherwise by type.
 */
public class SimpleRegistry implements Registry {

  private final Map<String, Object> objects = new LinkedHashMap<>();

  public void registerObject(String name, Object object) {
    objects.put(name, object);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Optional<T> lookupByName(String name) {
    return Optional.ofNullable((T) objects.get(name));
  }

  @Override
  public <T> Optional<T> lookupByType(Class<T> type) {
    return objects.values().stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  @Override
  public <T> Collection<T> lookupAllByType(Class<T> type) {
    return objects.values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }

  public <T> T inject(T object) {
    try {
      for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
        for (Field field : type.getDeclaredFields()) {
          if (isInject(field.getAnnotations())) {
            Optional<?> value = resolve(field.getType(), field.getAnnotations());
            if (value.isPresent()) {
              field.setAccessible(true);
              field.set(object, value.get());
            }
          }
        }
      }
      for (Method method : object.getClass().getMethods()) {
        if (method.getParameterCount() == 1 && isInject(method.getAnnotations())) {
          Optional<?> value = resolve(method.getParameterTypes()[0], method.getAnnotations());
          if (value.isPresent()) {
            method.invoke(object, value.get());
          }
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot inject " + object, e);
    }
    return object;
  }

  private Optional<?> resolve(Class<?> type, java.lang.annotation.Annotation[] annotations)
      throws ReflectiveOperationException {
    for (java.lang.annotation.Annotation annotation : annotations) {
      String name = annotation.annotationType().getName();
      if (name.equals("jakarta.inject.Named") || name.equals("javax.inject.Named")) {
        Optional<?> named = lookupByName((String) annotation.annotationType().getMethod("value").invoke(annotation));
        if (named.isPresent()) {
          return type == Optional.class ? Optional.of(named) : named;
        }
      }
    }
    return lookupByType(type);
  }

  private static boolean isInject(java.lang.annotation.Annotation[] annotations) {
    for (java.lang.annotation.Annotation annotation : annotations) {
      String name = annotation.annotationType().getName();
      if (name.equals("jakarta.inject.Inject") || name.equals("javax.inject.Inject")) {
        return true;
      }
    }
    return false;
  }
}
