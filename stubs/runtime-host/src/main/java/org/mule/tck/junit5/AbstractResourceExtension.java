// Stand-in for the host test kit's JUnit 5 extension base that hands test fields marked with an annotation a resource:
// created before each test, disposed of after it.
package org.mule.tck.junit5;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public abstract class AbstractResourceExtension<A extends Annotation, T> implements BeforeEachCallback, AfterEachCallback {

  private final Class<A> annotationType;
  private final List<Object[]> created = new ArrayList<>();

  protected AbstractResourceExtension(Class<A> annotationType) {
    this.annotationType = annotationType;
  }

  protected abstract T createResource(A annotation);

  protected abstract void disposeResource(A annotation, T value);

  @Override
  public void beforeEach(ExtensionContext context) throws Exception {
    Object testInstance = context.getRequiredTestInstance();
    for (Class<?> type = testInstance.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
      for (Field field : type.getDeclaredFields()) {
        A annotation = field.getAnnotation(annotationType);
        if (annotation != null) {
          T value = createResource(annotation);
          field.setAccessible(true);
          field.set(testInstance, value);
          created.add(new Object[] {annotation, value});
        }
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void afterEach(ExtensionContext context) {
    for (Object[] resource : created) {
      disposeResource((A) resource[0], (T) resource[1]);
    }
    created.clear();
  }
}
