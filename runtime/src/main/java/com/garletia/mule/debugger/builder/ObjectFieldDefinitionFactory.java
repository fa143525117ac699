/*
 * Builds a tree of ObjectFieldDefinition nodes that shows a runtime value in the debugger, reading
 * objects through reflection. The createFromObject entry points start with an empty processed map
 * at depth 0 and call create, which picks a builder by the kind of value: simple values, byte
 * arrays decoded with the charset, arrays, Mule cursor stream and iterator providers, collections,
 * multimaps, maps, Mule errors and plain objects. Builders recurse through createChildField, which
 * extends the FieldPath and passes on the shared processed map and a DataWeave accessor extended
 * with a selector or index. A node that is met again under the same key is returned from the map,
 * and depth and element limits stop the walk.
 */
package com.garletia.mule.debugger.builder;

import com.garletia.mule.debugger.dto.FieldNode;
import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.properties.MuleDebuggerProperties;
import com.garletia.mule.debugger.util.ClassUtils;
import com.garletia.mule.debugger.util.DataWeaveUtils;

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
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create an {@link ObjectFieldDefinition} from an {@link Object}.
 * It will create each item tree of the original object, so it may use many cpu/memory when the source object is too big or complicated.
 */
public class ObjectFieldDefinitionFactory
{

    /**
     * Throws even when reached through reflection, so the class is only ever used through its
     * static methods.
     */
    private ObjectFieldDefinitionFactory () {
        throw new IllegalStateException("Not meant to be instanciated");
    }

    /**
     * Key of the processed map, pairing a value with the name it was reached under, so the same
     * object seen under another name gets its own node.
     */
    private static class FieldIdentifier
    {

        private final Object value;
        private final String name;

        private FieldIdentifier(Object value, String name)
        {
            this.value = value;
            this.name = name;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof FieldIdentifier))
            {
                return false;
            }

            FieldIdentifier that = (FieldIdentifier) o;

            if (!name.equals(that.name))
            {
                return false;
            }
            // Equality compares the names first, then the values with equals, and two null values
            // count as equal.
            return value != null ? value.equals(that.value) : that.value == null;
        }

        @Override
        public int hashCode()
        {
            // The hash mixes the identity hash of the value with the name's hash, so the value's
            // own hashCode is never called here.
            int result = System.identityHashCode(value);
            result = 31 * result + name.hashCode();
            return result;
        }
    }

    /**
     * Passed as the accessor of map keys, so key nodes carry a null DataWeave accessor, while
     * value nodes get the entry's selector.
     */
    public static final String NULL_DW_ACCESSOR = null;
    public static final String KEY_NAME = "key";
    public static final String VALUE_NAME = "value";
    /**
     * Prefix of the value text shown on container nodes, followed by an element count such as
     * "size = 3" or, for cursors whose size is not known yet, "size = Unknown size".
     */
    public static final String SIZE = "size = ";
    public static final String PREFIX_PAYLOAD_TOO_LONG = "Your payload is not fully displayed as its content is too large to be shown... ";
    private static final Logger logger = LoggerFactory.getLogger(ObjectFieldDefinitionFactory.class);

    /**
     * Extends the parent's path with a node for this name and builds the child with the same
     * processed map, so the whole tree shares a single cache and stays consistent.
     */
    private static ObjectFieldDefinition createChildField(Object value, Class type, FieldPath parentPath, String name, HashMap<FieldIdentifier, ObjectFieldDefinition> processed, int modifiers, int depth, int maxDepth, Charset charset, String dwAccessor)
    {
        FieldPath path = parentPath.addChild(new FieldNode(name));
        return create(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor);
    }

    /**
     * Starts a fresh walk with an empty processed map, depth 0 and the default maximum depth, so
     * nothing cached by one top-level call reaches another.
     */
    private static ObjectFieldDefinition create(Object value, Class<?> valueType, FieldPath fieldPath, String name, Charset charset, String dwAccessor)
    {
        return create(value, valueType, fieldPath, name, new HashMap<>(), 0, 0, MuleDebuggerProperties.DEFAULT_MAX_DEPTH_PROPERTY, charset, dwAccessor);
    }

    /**
     * Dispatches on the kind of value and returns the cached node when this value and name were
     * already handled. The depth passed in is the caller's level; it is raised by one on entry, so
     * a root called with 0 runs at depth 1. With maxDepth 2 the root and its children list their
     * own children, while grandchildren run at depth 3 and are only marked as having unloaded
     * children.
     */
    public static ObjectFieldDefinition create(Object value,
                                               Class<?> type,
                                               FieldPath path,
                                               String name,
                                               HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                               int modifiers,
                                               int depth,
                                               int maxDepth,
                                               Charset charset,
                                               String dwAccessor)
    {
        depth++;
        ObjectFieldDefinition result;
        FieldIdentifier fieldIdentifier = new FieldIdentifier(value, name);
        // Returning the stored node here is what ends the walk on cyclic references, because most
        // builders store their node before visiting children.
        if (processed.containsKey(fieldIdentifier))
        {
            return processed.get(fieldIdentifier);
        }

        // The null test comes first, and the || stops there, so a null value whose type is null,
        // as map entries and elements pass it, never reaches type.isPrimitive(). Primitives,
        // wrappers and strings become leaf nodes with no children.
        if (value == null || type.isPrimitive() || ClassUtils.isWrapperType(type) || value instanceof String)
        {
            result = createSimpleField(value, type, name, modifiers, path, dwAccessor);
            processed.put(fieldIdentifier, result);
        }
        else
        {
            // Checked before the isArray branch so byte arrays show as text decoded with the
            // charset instead of one child per byte.
            if (value instanceof byte[])
            {
                byte[] val = (byte[]) value;
                result = createSimpleField(new String(val, charset), type, name, modifiers, path, dwAccessor);
                processed.put(fieldIdentifier, result);
            }
            else if (type.isArray())
            {
                result = createArrayDefinition(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
            }
            else if (value instanceof CursorStreamProvider)
            {
                result = createCursorStreamProviderDefinition(value, path, name, processed, modifiers, charset, dwAccessor, fieldIdentifier);
            }
            else if (value instanceof CursorIteratorProvider)
            {
                result = createCursorIteratorProviderDefinition((CursorIteratorProvider) value, type, path, name, processed, modifiers, depth, maxDepth, charset,  dwAccessor, fieldIdentifier);
            }
            else if (value instanceof Collection)
            {
                // Collections are checked before maps, and MultiMap before Map, so a value that is
                // both is handled by the earlier branch.
                result = createCollectionFieldDefinition((Collection) value, type, path, name, processed, modifiers, depth, maxDepth, fieldIdentifier, charset, dwAccessor);
            }
            else if (value instanceof MultiMap)
            {
                result = createMultiMapDefinition((MultiMap) value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
            }
            else if (value instanceof Map)
            {
                result = createMapDefinition((Map) value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
            }
            else if (value instanceof org.mule.runtime.api.message.Error)
            {
                // Built like a plain object, then the whole subtree is marked as an error.
                result = createGenericPojoDefinition(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
                result.markAsErrorRecursively();
            }
            else
            {
                result = createGenericPojoDefinition(value, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
            }

        }
        return result;
    }

    /**
     * Lists every non-synthetic field found along the class chain as a child, naming each after
     * the field and adding the field name as a DataWeave selector. The node is stored in the
     * processed map before its fields are read, so a field that points back to this object gets
     * the same node instead of recursing without end.
     */
    private static ObjectFieldDefinition createGenericPojoDefinition(Object value,
                                                                     Class<?> type,
                                                                     FieldPath path,
                                                                     String name,
                                                                     HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                     int modifiers,
                                                                     int depth,
                                                                     int maxDepth, Charset charset,
                                                                     String dwAccessor,
                                                                     FieldIdentifier fieldIdentifier)
    {
        List<Field> fields = getInheritedPrivateFields(type);
        List<ObjectFieldDefinition> elements = new ArrayList<>();
        ObjectFieldDefinition result = new ObjectFieldDefinition(name, type.getCanonicalName(), getValue(value), elements, modifiers, path, dwAccessor);
        processed.put(fieldIdentifier, result);
        if (shouldGoDeeper(depth, maxDepth))
        {
            for (Field field : fields)
            {
                // Needed so field.get can read fields that are not public.
                field.setAccessible(true);
                try
                {
                    Object fieldValue = field.get(value);
                    // The child is dispatched on the runtime class when the field holds a value,
                    // so a field declared as Object that holds a List takes the collection branch.
                    // Primitive fields come back boxed from field.get and so take the wrapper
                    // branch. A null field falls back to the declared type.
                    Class<?> typeClass = fieldValue == null ? field.getType(): fieldValue.getClass();
                    elements.add(createChildField(fieldValue, typeClass, path, field.getName(), processed, field.getModifiers(), depth, maxDepth, charset, DataWeaveUtils.appendSelector(dwAccessor, field.getName())));
                }
                catch (IllegalAccessException e)
                {
                    // A field that cannot be read is logged and left out, and the other fields are
                    // still added.
                    logger.error("Error while obtaing fieldValue", e);
                }
            }
        }
        else
        {
            // Past the depth limit the node is always flagged, even when the class has no fields.
            result.setHasUnloadedChildren(true);
        }
        return result;
    }

    private static ObjectFieldDefinition createMultiMapDefinition(MultiMap<?, ?> value, Class<?> type, FieldPath path, String name, HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                               int modifiers,
                                                               int depth,
                                                               int maxDepth,
                                                               Charset charset,
                                                               String dwAccessor,
                                                               FieldIdentifier fieldIdentifier)
    {
        // Uses the multimap's entryList instead of entrySet, then builds the node through the same
        // path as a plain map.
        List<Map.Entry<?, ?>> entryList = new ArrayList<>(value.entryList());
        return doCreateMapDefinition(value, entryList, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);
    }

    private static ObjectFieldDefinition createMapDefinition(Map<?, ?> value, Class<?> type, FieldPath path, String name, HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                              int modifiers,
                                                              int depth,
                                                              int maxDepth, Charset charset, String dwAccessor,
                                                              FieldIdentifier fieldIdentifier)
    {
        List<Map.Entry<?, ?>> entryList = new ArrayList<>(value.entrySet());
        return doCreateMapDefinition(value, entryList, type, path, name, processed, modifiers, depth, maxDepth, charset, dwAccessor, fieldIdentifier);

    }

    /**
     * Gives each entry a child named by its position, "0", "1" and so on, whose value is the text
     * of the entry and whose own children are a "key" node and a "value" node. The value node and
     * the entry share an accessor built from the key and the position, while the key node gets
     * none. The text shows the full entry count.
     */
    private static ObjectFieldDefinition doCreateMapDefinition(Map<?, ?> value,
                                                               List<Map.Entry<?, ?>> entries,
                                                               Class<?> type,
                                                               FieldPath path,
                                                               String name,
                                                               HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                               int modifiers,
                                                               int depth,
                                                               int maxDepth,
                                                               Charset charset,
                                                               String dwAccessor,
                                                               FieldIdentifier fieldIdentifier)
    {

        List<ObjectFieldDefinition> mapElements = new ArrayList<>();
        ObjectFieldDefinition result = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + entries.size(), mapElements, modifiers, path, dwAccessor);
        processed.put(fieldIdentifier, result);
        if (shouldGoDeeper(depth, maxDepth))
        {
            int i = 0;
            for (Map.Entry<?, ?> entryElement : entries)
            {
                List<ObjectFieldDefinition> entryDefinition = new ArrayList<>();
                String positionName = getValue(i);
                Object key = entryElement.getKey();
                String valueDWAccessor = DataWeaveUtils.appendSelector(dwAccessor, key, i);
                ObjectFieldDefinition objectFieldDefinition;

                // Passes false for the boolean that createSimpleField exposes as canEdit, and the
                // entry's path is the map's path plus the position name.
                objectFieldDefinition = new ObjectFieldDefinition(positionName,
                                                                  entryElement.getClass().getName(),
                                                                  getValue(entryElement),
                                                                  entryDefinition,
                                                                  modifiers,
                                                                  result.getPath().addChild(new FieldNode(positionName)),
                                                                  false,
                                                                  valueDWAccessor);
                mapElements.add(objectFieldDefinition);
                // A null key or value passes a null type, which create accepts only because its
                // null test runs before any use of the type.
                Class<?> keyType = key == null ? null : key.getClass();
                entryDefinition.add(createChildField(key, keyType, objectFieldDefinition.getPath(), KEY_NAME, processed, 0, depth, maxDepth, charset, NULL_DW_ACCESSOR));

                Object valueObject = entryElement.getValue();
                Class<?> valueType = valueObject == null ? null : valueObject.getClass();
                entryDefinition.add(createChildField(valueObject, valueType, objectFieldDefinition.getPath(), VALUE_NAME, processed, 0, depth, maxDepth, charset, valueDWAccessor));
                i++;
            }
        }
        else
        {
            // An empty map is not flagged, so it shows no expandable children.
            result.setHasUnloadedChildren(!value.isEmpty());
        }

        return result;
    }

    /**
     * Opens a cursor to learn the size and read elements one by one, naming each child by its
     * position and extending the accessor with that index. The first placeholder node, with an
     * unknown size, is what is returned when opening the cursor or reading its size fails. The
     * node is stored in the processed map only in the finally block, after reading ends or fails.
     */
    private static ObjectFieldDefinition createCursorIteratorProviderDefinition(CursorIteratorProvider value,
                                                                                Class<?> type,
                                                                                FieldPath path,
                                                                                String name,
                                                                                HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                                int modifiers,
                                                                                int depth,
                                                                                int maxDepth, Charset charset,
                                                                                String dwAccessor,
                                                                                FieldIdentifier fieldIdentifier)
    {
        List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
        int quantity = 0;
        ObjectFieldDefinition possibleResult = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + "Unknown size", arrayElements, modifiers, path, dwAccessor);
        try (CursorIterator cursor = (CursorIterator) value.openCursor())
        {

            int arrayLength = cursor.getSize();
            // Replaces the placeholder once the size is known, so the text becomes, for example,
            // "size = 42".
            possibleResult = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + arrayLength, arrayElements, modifiers, path, dwAccessor);
            if (shouldGoDeeper(depth, maxDepth))
            {
                String arrayClassName = type.getCanonicalName();
                // Reading stops when the cursor is exhausted or the count passes
                // DEFAULT_MAX_ARRAY_PROPERTY, so a very large stream is not read in full.
                while (cursor.hasNext() && quantity <= MuleDebuggerProperties.DEFAULT_MAX_ARRAY_PROPERTY)
                {
                    Object cursorItem = cursor.next();
                    Class<?> arrayElementType = cursorItem == null ? null : cursorItem.getClass();
                    // Keeps the class name of the last non-null element, in the form Array<...>.
                    // The class name is replaced only when the size was unknown.
                    arrayClassName = arrayElementType == null ? arrayClassName : "Array<" + arrayElementType.getCanonicalName() + ">";
                    arrayElements.add(createChildField(cursorItem, arrayElementType, possibleResult.getPath(), getValue(quantity), processed, 0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, quantity)));
                    quantity++;
                }
                // An unknown size is reported as -1, so show how many items were read instead
                if (arrayLength == -1)
                {
                    possibleResult.setValue(SIZE + quantity);
                    possibleResult.setClassName(arrayClassName);
                }
            }
            else
            {
                possibleResult.setHasUnloadedChildren(true);
            }
        }
        catch (Exception e)
        {
            // Any failure, including while closing the cursor, is logged and the node built so far
            // is returned.
            logger.error("Error while creating the definition from the CursorIterator", e);
        }
        finally
        {
            processed.put(fieldIdentifier, possibleResult);
        }

        return possibleResult;
    }

    /**
     * Uses <= because create has already raised the depth, so a node at depth equal to maxDepth
     * still lists its children.
     */
    private static boolean shouldGoDeeper(int currentDepth, int maxDepth)
    {
        return currentDepth <= maxDepth;
    }

    /**
     * Shows the stream's content as text in one leaf node. The first result holds the provider's
     * own string form and is kept if opening or reading the cursor fails. The node takes the
     * provider's class name and has no children.
     */
    private static ObjectFieldDefinition createCursorStreamProviderDefinition(Object value, FieldPath path, String name, HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                              int modifiers, Charset charset, String dwAccessor,
                                                                              FieldIdentifier fieldIdentifier)
    {
        CursorStreamProvider cursorStreamProvider = (CursorStreamProvider) value;
        ObjectFieldDefinition possibleResult = createSimpleField(value, value.getClass(), name, modifiers, path, dwAccessor);
        try (CursorStream cursor = cursorStreamProvider.openCursor())
        {

            // This is to avoid the err out of memory exception when the backed payload container is too huge to be consummed, and steal the entire heap.
            try (BoundedInputStream boundedInputStream = new BoundedInputStream(cursor, getMaxStreamSize()))
            {
                // Reads at most getMaxStreamSize bytes and decodes them with the given charset.
                String content = IOUtils.toString(boundedInputStream, charset);

                // When the text, encoded again, is exactly the cap long, the stream is taken to be
                // cut off and a notice is put in front. With the default cap, a 3 MiB payload
                // reads 2,097,152 bytes and gets the prefix.
                if (content.getBytes().length == getMaxStreamSize())
                {
                    content = PREFIX_PAYLOAD_TOO_LONG + content;
                }

                possibleResult = createSimpleField(content, value.getClass(), name, modifiers, path, dwAccessor);
            }
        }
        catch (Exception e)
        {
            logger.error("Error while creating the definition from the CursorStream", e);
        }
        finally
        {
            processed.put(fieldIdentifier, possibleResult);
        }

        return possibleResult;
    }

    /**
     * Uses java.lang.reflect.Array so primitive arrays work as well. Array.get boxes each element,
     * so an int[] yields Integer children that take the wrapper branch. The text shows the full
     * length while only the first DEFAULT_MAX_ARRAY_PROPERTY elements become children. If that
     * limit were 100, a 250-element array would show "size = 250" with children "0" to "99".
     */
    private static ObjectFieldDefinition createArrayDefinition(Object value,
                                                               Class<?> type,
                                                               FieldPath path,
                                                               String name,
                                                               HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                               int modifiers,
                                                               int depth,
                                                               int maxDepth,
                                                               Charset charset,
                                                               String dwAccessor, FieldIdentifier fieldIdentifier)
    {
        List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
        int arrayLength = Array.getLength(value);
        ObjectFieldDefinition result = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + arrayLength, arrayElements, modifiers, path, dwAccessor);
        processed.put(fieldIdentifier, result);
        if (shouldGoDeeper(depth, maxDepth))
        {
            int length = Math.min(arrayLength, MuleDebuggerProperties.DEFAULT_MAX_ARRAY_PROPERTY);
            for (int i = 0; i < length; ++i)
            {
                Object arrayElement = Array.get(value, i);
                Class<?> arrayElementType = arrayElement == null ? null : arrayElement.getClass();
                arrayElements.add(createChildField(arrayElement, arrayElementType, result.getPath(), getValue(i), processed, 0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, i)));
            }
        }
        else
        {
            // An empty array is not flagged as having unloaded children.
            result.setHasUnloadedChildren(arrayLength != 0);
        }
        return result;
    }

    /**
     * Byte limit for reading cursor streams, read from the system property
     * mule.debug.max.consume.stream.size. Long.getLong falls back to 2 × 1024 × 1024 = 2,097,152
     * bytes when the property is missing or not a valid long.
     */
    private static long getMaxStreamSize()
    {
        return Long.getLong("mule.debug.max.consume.stream.size", (long) 1024 * 1024 * 2);
    }

    /**
     * Takes a snapshot of the collection with toArray and visits it by index, capped like arrays.
     * The size text comes from size(), so it can show more elements than there are children.
     */
    private static ObjectFieldDefinition createCollectionFieldDefinition(Collection value,
                                                                         Class type,
                                                                         FieldPath path,
                                                                         String name,
                                                                         HashMap<FieldIdentifier, ObjectFieldDefinition> processed,
                                                                         int modifiers,
                                                                         int depth,
                                                                         int maxDepth,
                                                                         FieldIdentifier fieldIdentifier,
                                                                         Charset charset,
                                                                         String dwAccessor)
    {
        List<ObjectFieldDefinition> arrayElements = new ArrayList<>();
        ObjectFieldDefinition result = new ObjectFieldDefinition(name, type.getCanonicalName(), SIZE + value.size(), arrayElements, modifiers, path, dwAccessor);
        processed.put(fieldIdentifier, result);
        if (shouldGoDeeper(depth, maxDepth))
        {

            Object[] array = value.toArray();
            int length = Math.min(array.length, MuleDebuggerProperties.DEFAULT_MAX_ARRAY_PROPERTY);

            for (int i = 0; i < length; ++i)
            {
                Object iterableElement = array[i];
                Class<?> iterableElementType = iterableElement == null ? null : iterableElement.getClass();
                arrayElements.add(createChildField(iterableElement, iterableElementType, result.getPath(), getValue(i), processed, 0, depth, maxDepth, charset, DataWeaveUtils.appendIndex(dwAccessor, i)));
            }
        }
        else
        {
            result.setHasUnloadedChildren(!value.isEmpty());
        }
        return result;
    }

    /**
     * Uses String.valueOf, so null gives "null". When a value's toString throws, the result is the
     * class name followed directly by the identity hash, with no separator. The fallback is only
     * reached for non-null values, since String.valueOf(null) does not throw.
     */
    public static String getValue(Object value)
    {
        String result;
        try
        {
            result = String.valueOf(value);
        }
        catch (Exception e)
        {
            result = value.getClass().getName() + System.identityHashCode(value);
        }
        return result;
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object. It collects
     * fields of every access level, static ones included, and skips only synthetic fields. Fields
     * of the subclass come before those of its parents, and a field hidden by one of the same name
     * in a subclass appears twice.
     */
    private static List<Field> getInheritedPrivateFields(Class<?> type)
    {
        List<Field> result = new ArrayList<>();
        Class<?> i = type;
        while (i != null && i != Object.class)
        {
            for (Field field : i.getDeclaredFields())
            {
                if (!field.isSynthetic())
                {
                    result.add(field);
                }
            }
            i = i.getSuperclass();
        }
        return result;
    }

    /**
     * Builds a leaf node with an empty list of children, letting the caller set the canEdit flag.
     * A null class gives an empty class name.
     */
    public static ObjectFieldDefinition createSimpleField(Object value, Class clazz, String name, int modifiers, FieldPath path, boolean canEdit, String dwAccessor)
    {
        String className = clazz != null ? clazz.getCanonicalName() : "";

        return new ObjectFieldDefinition(name,
                                         className,
                                         getValue(value), new ArrayList<>(), modifiers, path, canEdit, dwAccessor);

    }

    /**
     * Same leaf node as the public overload, built through the constructor without the canEdit
     * argument.
     */
    private static ObjectFieldDefinition createSimpleField(Object value, Class clazz, String name, int modifiers, FieldPath path, String dwAccessor)
    {
        String className = clazz != null ? clazz.getCanonicalName() : "";

        return new ObjectFieldDefinition(name,
                                         className,
                                         getValue(value), new ArrayList<>(), modifiers, path, dwAccessor);

    }

    /**
     * Wraps the source string in a new FieldPath that becomes the root of every child's path.
     */
    public static ObjectFieldDefinition createFromObject(Object value, String name, String source, Charset charset, String dwAccessor)
    {
        return createFromObject(value, name, new FieldPath(source), charset, dwAccessor);
    }

    public static ObjectFieldDefinition createFromObject(Object value, String name, FieldPath source, Charset charset, String dwAccessor)
    {
        // The type is taken from the runtime class, and a null value passes a null type, which
        // create handles through its null test.
        Class<?> valueType = value == null ? null : value.getClass();
        return createFromObject(value, valueType, name, source, charset, dwAccessor);
    }

    public static ObjectFieldDefinition createFromObject(Object value, Class<?> valueType, String name, FieldPath source, Charset charset, String dwAccessor)
    {
        return create(value, valueType, source, name, charset, dwAccessor);
    }
}
