/*
 * Turns an arbitrary runtime object into an ObjectFieldDefinition tree for display in the
 * debugger. createFromObject resolves the type and starts create with an empty processed map and
 * the default max depth. create dispatches by kind (simple value, array, byte cursor, object
 * cursor, collection, map, or plain object read by reflection), and each builder recurses through
 * createChildField, which extends the FieldPath and the DataWeave accessor. The processed map is
 * shared across one whole tree and returns an already built node when the same name and value pair
 * comes up again. Depth grows by one per level, and past maxDepth nodes are left unexpanded and
 * flagged as having unloaded children.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.server.MuleDebuggerProperties;
import com.garletia.mule.debugger.util.DataWeaveUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BoundedInputStream;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.core.api.util.IOUtils;

/**
 * Creates {@link ObjectFieldDefinition} trees describing arbitrary objects.
 */
public class ObjectFieldDefinitionFactory implements Serializable {


  /**
   * Null marker for nodes with no DataWeave accessor, such as map keys.
   */
  public static final String NULL_DW_ACCESSOR = null;
  public static final String KEY_NAME = "key";
  public static final String VALUE_NAME = "value";
  /**
   * Prefix of the value shown for arrays, collections, maps and object cursors, followed by the
   * element count, e.g. "size = 3".
   */
  public static final String SIZE = "size = ";
  public static final String PREFIX_PAYLOAD_TOO_LONG = "Your payload is not fully displayed as its content is too large to be shown... ";

  /**
   * Extends the parent path with a node for this child's name and recurses into create with the
   * parent's depth, which create increments again.
   */
  private static ObjectFieldDefinition createChildField(Object value, Class valueClass, FieldPath parentPath, String name,
                                                       HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                       int modifiers, int depth, int defaultMaxDepthProperty, Charset charset,
                                                       String dwAccessor) {
    FieldPath path = parentPath.addChild(new FieldNode(name));
    return ObjectFieldDefinitionFactory
        .create(value, valueClass, path, name, processed, modifiers, depth, defaultMaxDepthProperty, charset, dwAccessor);
  }

  /**
   * Starts a fresh tree: new processed map, modifiers 0, depth 0 and the default max depth, so the
   * root is evaluated at depth 1.
   */
  private static ObjectFieldDefinition create(Object value, Class<?> valueType, FieldPath fieldPath, String name,
                                              Charset charset, String dwAccessor) {
    return create(value, valueType, fieldPath, name, new HashMap<>(), 0, 0, MuleDebuggerProperties.DEFAULT_MAX_DEPTH_PROPERTY,
                  charset, dwAccessor);
  }

  public static ObjectFieldDefinition create(Object value, Class<?> type, FieldPath path, String name,
                                             HashMap<FieldIdentifier, ObjectFieldDefinition> processed, int modifiers, int depth,
                                             int maxDepth, Charset charset, String dwAccessor) {
    // Incremented before any check, so a call with depth 0 treats the value as depth 1. With
    // maxDepth 2, the root (1) and its children (2) are expanded, while grandchildren (3) are
    // built but flagged with unloaded children.
    depth++;
    // Lookup key pairing the value with its field name; the same object met under a different name
    // gets a separate node.
    FieldIdentifier fieldIdentifier = new FieldIdentifier(value, name);
    if (processed.containsKey(fieldIdentifier)) {
      //value was already processed, only return the definition
      return processed.get(fieldIdentifier);
    }
    ObjectFieldDefinition result;
    // The null test comes first, so a null type (passed for null map keys, values and elements) is
    // never dereferenced. Simple values become leaf nodes holding their String.valueOf form.
    if (value == null || type.isPrimitive() || ClassUtils.isWrapperType(type) || value instanceof String) {
      result = createSimpleField(value, type, name, modifiers, path, dwAccessor);
      processed.put(fieldIdentifier, result);
    } else {
      // Array detection uses the given type, while the later branches test the value itself;
      // Collection is checked before Map, and anything else falls through to reflective field
      // reading.
      if (type.isArray()) {
        result =
            createArrayDefinition(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor,
                                  fieldIdentifier);
      } else if (value instanceof CursorStreamProvider) {
        result = createCursorStreamProviderDefinition(value, path, name, processed, modifiers, charset, dwAccessor,
                                                      fieldIdentifier);
      } else if (value instanceof CursorIteratorProvider) {
        result = createCursorIteratorProviderDefinition((CursorIteratorProvider) value, type, path, name, processed, modifiers,
                                                        depth, maxDepth, charset, dwAccessor, fieldIdentifier);
      } else if (value instanceof Collection) {
        result = createCollectionFieldDefinition((Collection) value, type, path, name, processed, modifiers, depth, maxDepth,
                                                 fieldIdentifier, charset, dwAccessor);
      } else if (value instanceof Map) {
        result =
            createMapDefinition((Map) value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor,
                                fieldIdentifier);
      } else {
        result =
            createGenericPojoDefinition(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor,
                                        fieldIdentifier);
      }
    }
    return result;
  }

  private static ObjectFieldDefinition createGenericPojoDefinition(Object value, Class<?> type, FieldPath path, String name,
                                                                   HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                   int modifiers, int depth, int maxDepth, Charset charset,
                                                                   String dwAccessor, FieldIdentifier fieldIdentifier) {
    // Fields of the class and all its superclasses except Object.
    final List<Field> fields = getInheritedPrivateFields(type);
    final List<ObjectFieldDefinition> elements = new ArrayList<>();
    final ObjectFieldDefinition result =
        new ObjectFieldDefinition(name, type.getCanonicalName(), getValue(value), elements, modifiers, path, dwAccessor);
    // Registered before the fields are read, so a reference back to this same name and value pair
    // resolves to this node instead of recursing again.
    processed.put(fieldIdentifier, result);
    if (shouldGoDeeper(depth, maxDepth)) {
      for (Field field : fields) {
        // Needed to read private fields; a field that still cannot be read is logged and skipped,
        // while the remaining fields are still listed.
        field.setAccessible(true);
        try {
          Object fieldValue = field.get(value);
          // Uses the runtime class of the field value, falling back to the declared field type
          // when the value is null.
          Class<?> typeClass = fieldValue == null ? field.getType() : fieldValue.getClass();
          elements.add(createChildField(fieldValue, typeClass, path, field.getName(), processed,
                                        field.getModifiers(), depth, maxDepth, charset,
                                        DataWeaveUtils.appendSelector(dwAccessor, field.getName())));
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    } else {
      // Set regardless of how many fields the type has, since fields are not inspected past the
      // depth limit.
      result.setHasUnloadedChildren(true);
    }
    return result;
  }

  private static ObjectFieldDefinition createMapDefinition(Map value, Class<?> type, FieldPath path, String name,
                                                           HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                           int modifiers, int depth, int maxDepth, Charset charset,
                                                           String dwAccessor, FieldIdentifier fieldIdentifier) {
    final Map<?, ?> mapValue = value;
    final List<ObjectFieldDefinition> mapElements = new ArrayList<>();
    // The value shows the key count, e.g. "size = 2" for two entries.
    final ObjectFieldDefinition result =
        new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + Integer.toString(mapValue.keySet().size()), mapElements,
                                  modifiers, path, dwAccessor);
    // Registered before the entries are walked, so a map reached again under the same name returns
    // this node.
    processed.put(fieldIdentifier, result);
    if (shouldGoDeeper(depth, maxDepth)) {
      //Map visualization
      int i = 0;
      // Every entry is visited, with no cap as for arrays and collections. Each entry becomes an
      // intermediate node named by its iteration position ("0", "1", ...) whose children are a
      // "key" node and a "value" node. The key gets no DataWeave accessor, while the entry and its
      // value share the accessor built from the key and the position.
      for (Map.Entry entryElement : mapValue.entrySet()) {
        List<ObjectFieldDefinition> entryDefinition = new ArrayList<>();
        String positionName = getValue(i);
        Object key = entryElement.getKey();
        String valueDWAccessor = DataWeaveUtils.appendSelector(dwAccessor, key, i);
        // Entry nodes are read-only (canEdit false) and show the entry's own string form as their
        // value.
        ObjectFieldDefinition objectFieldDefinition =
            new ObjectFieldDefinition(positionName, entryElement.getClass().getName(), getValue(entryElement), entryDefinition,
                                      modifiers, result.getPath().addChild(new FieldNode(positionName)), false, valueDWAccessor);
        mapElements.add(objectFieldDefinition);

        Class<?> keyType = key == null ? null : key.getClass();
        entryDefinition.add(createChildField(key, keyType, objectFieldDefinition.getPath(), KEY_NAME, processed,
                                             0, depth, maxDepth, charset, NULL_DW_ACCESSOR));

        Object valueObject = entryElement.getValue();
        Class<?> valueType = valueObject == null ? null : valueObject.getClass();
        entryDefinition.add(createChildField(valueObject, valueType, objectFieldDefinition.getPath(), VALUE_NAME, processed,
                                             0, depth, maxDepth, charset, valueDWAccessor));
        i++;
      }
    } else {
      // Flags unloaded children only when entries exist, so an empty map shows as fully loaded.
      result.setHasUnloadedChildren(!value.isEmpty());
    }
    return result;
  }

  private static ObjectFieldDefinition createCursorIteratorProviderDefinition(CursorIteratorProvider value, Class<?> type,
                                                                              FieldPath path, String name,
                                                                              HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                              int modifiers, int depth, int maxDepth,
                                                                              Charset charset, String dwAccessor,
                                                                              FieldIdentifier fieldIdentifier) {
    final List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
    final CursorIteratorProvider cursorStreamProvider = value;
    ObjectFieldDefinition result;
    int quantity = 0;
    // Placeholder kept if opening the cursor or reading its size throws IOException, in which case
    // the value stays "size = Unknown size".
    result = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + "Unknown size", arrayElements, modifiers, path,
                                       dwAccessor);
    try (CursorIterator cursor = (CursorIterator) cursorStreamProvider.openCursor()) {
      // A size of -1 is treated as unknown, and the value is corrected after the elements are
      // counted.
      final int arrayLength = cursor.getSize();
      // Replaces the placeholder but shares the same arrayElements list, so children still land in
      // the returned node.
      result = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + Integer.toString(arrayLength), arrayElements,
                                         modifiers, path, dwAccessor);
      if (shouldGoDeeper(depth, maxDepth)) {
        //Collection visualization
        String arrayClassName = type.getCanonicalName();
        // Reads the cursor to its end with no element cap, unlike arrays and collections.
        while (cursor.hasNext()) {
          Object o = cursor.next();
          Class<?> arrayElementType = o == null ? null : o.getClass();
          // Tracks the type of the last non-null element, so a cursor of strings ends as
          // "Array<java.lang.String>"; null elements keep the previous name. The name is applied
          // only when the size was unknown.
          arrayClassName = arrayElementType == null ? arrayClassName
              : "Array" + "<" + arrayElementType.getCanonicalName() + ">";
          arrayElements.add(createChildField(o, arrayElementType, result.getPath(), getValue(quantity), processed,
                                             0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, quantity)));

          quantity++;

        }
        //The stream size was unknown when the object was constructed
        if (arrayLength == -1) {
          //So we can update the size correctly.
          result.setValue(SIZE + Integer.toString(quantity));
          result.setClassName(arrayClassName);
        }
      } else {
        // Flagged whenever the node is not expanded, because the element count is not consulted
        // here.
        result.setHasUnloadedChildren(true);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Registered in finally after the children are built, so the node is recorded even when
      // reading fails.
      processed.put(fieldIdentifier, result);
    }
    return result;
  }

  private static boolean shouldGoDeeper(int currentDepth, int maxDepth) {
    // Inclusive: a depth equal to maxDepth still expands.
    return currentDepth <= maxDepth;
  }

  private static ObjectFieldDefinition createCursorStreamProviderDefinition(Object value, FieldPath path, String name,
                                                                            HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                            int modifiers, Charset charset, String dwAccessor,
                                                                            FieldIdentifier fieldIdentifier) {

    CursorStreamProvider cursorStreamProvider = (CursorStreamProvider) value;

    // Fallback node showing the provider's own string form, kept if reading the stream throws
    // IOException.
    ObjectFieldDefinition result = createSimpleField(value, value.getClass(), name, modifiers, path, dwAccessor);
    try (CursorStream cursor = cursorStreamProvider.openCursor()) {
      // Caps consumption at getMaxStreamSize bytes; the bytes read are decoded with the given
      // charset.
      try (BoundedInputStream boundedInputStream = new BoundedInputStream(cursor, getMaxStreamSize())) {
        //Stream visualization
        String streamString = IOUtils.toString(boundedInputStream, charset);
        // Re-encodes with the platform default charset, and reaching exactly the cap counts as
        // truncation. With the default cap of 2097152 bytes, a stream of exactly that size is also
        // marked.
        if (streamString.getBytes().length == getMaxStreamSize()) {
          streamString = PREFIX_PAYLOAD_TOO_LONG + streamString;
        }
        // The result is a leaf node whose value is the text read and whose class is the provider's
        // class.
        result = createSimpleField(streamString, value.getClass(), name, modifiers, path, dwAccessor);
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      processed.put(fieldIdentifier, result);
    }
    return result;
  }

  private static ObjectFieldDefinition createArrayDefinition(Object value, Class<?> type, FieldPath path, String name,
                                                             HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                             int modifiers, int depth, int maxDepth, Charset charset,
                                                             String dwAccessor, FieldIdentifier fieldIdentifier) {
    final List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
    //Array visualization
    final int arrayLength = Array.getLength(value);
    final ObjectFieldDefinition result =
        new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + Integer.toString(arrayLength),
                                  arrayElements, modifiers, path, dwAccessor);
    // Registered before recursing, so an array reached again under the same name returns this
    // node.
    processed.put(fieldIdentifier, result);
    if (shouldGoDeeper(depth, maxDepth)) {
      // Caps the children at DEFAULT_MAX_ARRAY_PROPERTY; for an array longer than the cap, only
      // the first cap elements get nodes, named "0", "1", ... by index.
      final int length = Math.min(arrayLength, MuleDebuggerProperties.DEFAULT_MAX_ARRAY_PROPERTY);
      for (int i = 0; i < length; i++) {
        Object arrayElement = Array.get(value, i);
        Class<?> arrayElementType = arrayElement == null ? null : arrayElement.getClass();
        arrayElements.add(createChildField(arrayElement, arrayElementType, result.getPath(), getValue(i), processed,
                                           0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, i)));
      }
    } else {
      // An empty array shows no unloaded children.
      result.setHasUnloadedChildren(arrayLength != 0);
    }
    return result;
  }

  private static long getMaxStreamSize() {
    // Reads the system property mule.debug.max.consume.stream.size as a byte count, defaulting to
    // 2 * 1024 * 1024 = 2097152 when it is unset or not parseable as a long.
    return Long.getLong("mule.debug.max.consume.stream.size", 2 * 1024 * 1024L);
  }

  private static ObjectFieldDefinition createCollectionFieldDefinition(Collection value, Class type, FieldPath path,
                                                                       String name,
                                                                       HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                       int modifiers, int depth, int maxDepth,
                                                                       FieldIdentifier fieldIdentifier, Charset charset,
                                                                       String dwAccessor) {
    final Collection collection = value;
    final List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
    final ObjectFieldDefinition result =
        new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + Integer.toString(collection.size()), arrayElements,
                                  modifiers, path, dwAccessor);
    processed.put(fieldIdentifier, result);
    if (shouldGoDeeper(depth, maxDepth)) {
      // Snapshots the elements into an array, so indexes follow the collection's iteration order;
      // the cap is the same as for arrays.
      Object[] array = collection.toArray();
      //Collection visualization
      final int length = Math.min(array.length, MuleDebuggerProperties.DEFAULT_MAX_ARRAY_PROPERTY);
      for (int i = 0; i < length; i++) {
        Object iterableElement = array[i];
        Class<?> iterableElementType = iterableElement == null ? null : iterableElement.getClass();
        arrayElements.add(createChildField(iterableElement, iterableElementType, result.getPath(), getValue(i), processed,
                                           0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, i)));
      }
    } else {
      // Flags unloaded children only for a non-empty collection.
      result.setHasUnloadedChildren(!value.isEmpty());
    }
    return result;
  }

  /**
   * String.valueOf yields "null" for null. If the object's toString throws, the result is the
   * class name directly followed by the decimal identity hash, e.g. "p.Foo" and 12345 give
   * "p.Foo12345".
   */
  public static String getValue(Object value) {
    String result;
    try {
      result = String.valueOf(value);
    } catch (Exception e) {
      result = value.getClass().getName() + System.identityHashCode(value);
    }
    return result;
  }

  /**
   * Walks from the given class up through its superclasses, stopping before Object, and keeps
   * every declared non-synthetic field, static and non-private ones included; subclass fields come
   * first.
   */
  private static List<Field> getInheritedPrivateFields(Class<?> type) {
    final List<Field> result = new ArrayList<Field>();
    Class<?> i = type;
    while (i != null && i != Object.class) {
      final Field[] fields = i.getDeclaredFields();
      for (final Field field : fields) {
        if (!field.isSynthetic()) {
          result.add(field);
        }
      }
      i = i.getSuperclass();
    }

    return result;
  }

  /**
   * Public variant that lets callers choose editability. Both variants build a leaf with an empty
   * child list and use "" as the class name when clazz is null.
   */
  public static ObjectFieldDefinition createSimpleField(Object value, Class clazz, String name, int modifiers, FieldPath path,
                                                        boolean canEdit, String dwAccessor) {
    String className = (clazz != null ? clazz.getCanonicalName() : "");
    return new ObjectFieldDefinition(name, className, getValue(value), new ArrayList<>(), modifiers, path, canEdit, dwAccessor);
  }

  private static ObjectFieldDefinition createSimpleField(Object value, Class clazz, String name, int modifiers, FieldPath path,
                                                         String dwAccessor) {
    String className = (clazz != null ? clazz.getCanonicalName() : "");
    return new ObjectFieldDefinition(name, className, getValue(value), new ArrayList<>(), modifiers, path, dwAccessor);
  }

  public static ObjectFieldDefinition createFromObject(Object value, String name, String source, Charset charset, String dwAccessor) {
    // Wraps the source string in a new root FieldPath.
    return createFromObject(value, name, new FieldPath(source), charset, dwAccessor);
  }

  public static ObjectFieldDefinition createFromObject(Object value, String name, FieldPath source, Charset charset,
                                                       String dwAccessor) {
    // A null value gets a null type, which create handles through its null-value branch.
    Class<?> valueType = value == null ? null : value.getClass();
    return createFromObject(value, valueType, name, source, charset, dwAccessor);
  }

  public static ObjectFieldDefinition createFromObject(Object value, Class<?> valueType, String name, FieldPath source,
                                                       Charset charset, String dwAccessor) {
    return create(value, valueType, source, name, charset, dwAccessor);
  }

  /**
   * Key for the processed map: a value paired with the name it was found under.
   */
  private static class FieldIdentifier {

    private Object value;
    private String name;

    private FieldIdentifier(Object value, String name) {
      this.value = value;
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof FieldIdentifier)) {
        return false;
      }

      FieldIdentifier that = (FieldIdentifier) o;

      if (!name.equals(that.name)) {
        return false;
      }

      // Names must be non-null and are compared first; values are then compared with equals, and
      // two nulls count as equal.
      return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
      // Mixes the value's identity hash (0 for null) with the name's hash.
      int result = System.identityHashCode(value);
      result = 31 * result + name.hashCode();
      return result;
    }
  }
}
