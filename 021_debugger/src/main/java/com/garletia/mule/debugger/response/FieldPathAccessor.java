/*
 * Walks an object graph along a path of FieldNode names to read a nested value (get), overwrite it
 * (update), or build a DataWeave accessor expression that reaches it (getDWAccessor). All three
 * consume one node per level and branch on the runtime type: arrays and collections read the node
 * name as a numeric index, maps read an index and then a second node that is either "value" or
 * names the key, cursor providers are walked item by item (get and getDWAccessor only), and any
 * other object is entered through the field that ReflectionUtils.searchField returns. The iterator
 * is shared by every recursive call, so each level advances the same path.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.util.DataWeaveUtils;
import com.garletia.mule.debugger.util.ReflectionUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;

public class FieldPathAccessor {
    /**
     * Top-level update: no parent field or owner is known. A non-empty result comes back only when
     * toUpdate itself is a map, and the caller must store that rebuilt, unmodifiable map in place
     * of the old one.
     */
    public static Optional<Object> update(Iterator<FieldNode> children, Object toUpdate, Object newValue) throws IllegalAccessException {
        return update(children, toUpdate, newValue, Optional.empty(), Optional.empty());
    }

    /**
     * Preconditions: children holds at least one node and toUpdate is non-null. A name that is not
     * a number where an index is needed throws NumberFormatException.
     */
    public static Optional<Object> update(Iterator<FieldNode> children, Object toUpdate, Object newValue,
                                          Optional<Field> parentField, Optional<Object> parentObject) throws IllegalAccessException {


        FieldNode path = children.next();
        Class<?> toUpdateClass = toUpdate.getClass();
        if (toUpdateClass.isArray()) {
            // Example: path "2" on an array of length 3 sets its last slot. For a primitive array,
            // Array.set unwraps newValue, so an int[] needs an Integer.
            int index = Integer.parseInt(path.getName());
            if (!children.hasNext()) {
                Array.set(toUpdate, index, newValue);
            } else {
                Object childObject = Array.get(toUpdate, index);
                // The array is passed as owner but no field, so a nested map comes back rebuilt
                // and is stored at the same index.
                Optional<Object> value = update(children, childObject, newValue, Optional.empty(), Optional.of(toUpdate));
                value.ifPresent((object) -> Array.set(toUpdate, index, object));
            }
        } else if (Collection.class.isAssignableFrom(toUpdateClass)) {
            Collection<Object> collection = (Collection<Object>) toUpdate;
            int index = Integer.parseInt(path.getName());
            if (!children.hasNext()) {
                if (List.class.isAssignableFrom(toUpdateClass)) {
                    List<Object> list = (List<Object>) toUpdate;
                    list.set(index, newValue);
                } else {
                    // A non-list collection has no positional setter, so it is copied to an array
                    // in iteration order, the slot is replaced, and everything is added back.
                    // Example: LinkedHashSet [a, b, c] with index 1 becomes [a, new, c]; in a Set,
                    // a new value equal to another element collapses into it.
                    Object[] objects = collection.toArray();
                    collection.clear();
                    objects[index] = newValue;
                    collection.addAll(Arrays.asList(objects));
                }
            } else {
                Object[] objects = collection.toArray();
                // The element is reached through a toArray copy, so a rebuilt map is put back into
                // the collection.
                Optional<Object> value = update(children, objects[index], newValue, Optional.empty(), Optional.of(toUpdate));
                // Only a map yields a value; other elements were changed in place, and toArray
                // holds the same references that the collection holds.
                if (value.isPresent()) {
                    if (List.class.isAssignableFrom(toUpdateClass)) {
                        ((List<Object>) toUpdate).set(index, value.get());
                    } else {
                        collection.clear();
                        objects[index] = value.get();
                        collection.addAll(Arrays.asList(objects));
                    }
                }
            }
        } else if (Map.class.isAssignableFrom(toUpdateClass)) {
            // key or value are accessed with an index
            int index = Integer.parseInt(path.getName());
            // Here there can be two modifications:
            // 1. We replace the key
            // 2. We replace the value
            // To do this we need to create a new map
            Map<Object, Object> map = (Map<Object, Object>) toUpdate;
            // The LinkedHashMap copy keeps iteration order, so entry positions used as indexes
            // stay the same.
            Map<Object, Object> newMap = new LinkedHashMap<>();
            // Return the field that we want to modify
            FieldNode mapChild = children.next();
            Set<Map.Entry<Object, Object>> entries = map.entrySet();
            int i = 0;
            // Every entry is copied; only the one at position index is altered. An index past the
            // end alters nothing, and an unchanged copy still replaces the original.
            for (Object entry : entries) {
                Map.Entry<Object, Object> mapEntry = (Map.Entry<Object, Object>) entry;
                newMap.put(mapEntry.getKey(), mapEntry.getValue());
                // Example: for {a=1, b=2}, path "1", "value" yields {a=1, b=new}; path "0", "key"
                // yields {new=1, b=2}.
                if (i == index) {
                    // In case the index is equals to the index to be modified we have to create two different scenarios:

                    // 1. The map entry is a value, we have to set the new value to this entry
                    if (mapChild.getName().equals("value")) {
                        if (children.hasNext()) {
                            // In this case we need to recursivelly call to update
                            Object toUpdateWithoutTypedValue = mapEntry.getValue() instanceof TypedValue ? ((TypedValue) mapEntry.getValue()).getValue() : mapEntry.getValue();
                            Optional<Object> value = update(children, toUpdateWithoutTypedValue, newValue, Optional.empty(), Optional.of(toUpdate));
                            // A nested map comes back rebuilt and replaces the old value. If the
                            // old value was a TypedValue, the rebuilt map is wrapped again with
                            // the same data type.
                            value.ifPresent((object) -> newMap.put(mapEntry.getKey(), mapEntry.getValue() instanceof TypedValue
                                    ? new TypedValue<>(object, ((TypedValue) mapEntry.getValue()).getDataType())
                                    : object));

                        } else {
                            // In this case we directly update the field
                            newMap.put(mapEntry.getKey(), newValue);
                        }

                    } else {
                        // 2. The map entry is a key, in this case we update or replace the key
                        if (children.hasNext()) {
                            // The recursion edits the key object itself, which newMap already
                            // holds.
                            update(children, mapEntry.getKey(), newValue, Optional.empty(), Optional.of(toUpdate));
                        } else {
                            // Removing and re-adding happens before later entries are copied, so
                            // the new key keeps position i. If it equals an earlier key, that
                            // earlier entry's value is overwritten and the map loses one entry.
                            newMap.remove(mapEntry.getKey());
                            newMap.put(newValue, mapEntry.getValue());
                        }
                    }
                }
                i++;
            }
            // Reached through a reflected field, the rebuilt map goes straight into that field of
            // the owner. Top-level calls and calls from array, collection or map levels pass no
            // field, so they get the map back.
            if (parentField.isPresent() && parentObject.isPresent()) {
                parentField.get().set(parentObject.get(), newMap);
            } else
                return Optional.of(Collections.unmodifiableMap(newMap));
        } else {
            Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());

            if (field == null)
                throw new RuntimeException("Invalid attribute name :'" + path.getName() + "'");

            // Lets private and protected fields be read and written.
            field.setAccessible(true);

            if (!children.hasNext()) {
                //Install new value
                field.set(toUpdate, newValue);

            } else {
                Object childObject = field.get(toUpdate);
                // Passing the field and owner lets a nested map write itself into this field, so
                // the call always returns empty here.
                update(children, childObject, newValue, Optional.of(field), Optional.of(toUpdate));
            }
        }
        // Empty means nothing needs to be stored back by the caller.
        return Optional.empty();
    }


    /**
     * Returns the DebugValue to be considered based on the FieldPath
     */
    public static Object get(Iterator<FieldNode> children, Object queryObject) throws IllegalAccessException {
        Object debugVariableResult = queryObject;
        // Recursion stops when the path runs out or a null is reached; a null partway through
        // yields null rather than an exception.
        if (children.hasNext() && queryObject != null) {
            FieldNode path = children.next();
            Class<?> toUpdateClass = queryObject.getClass();
            if (toUpdateClass.isArray()) {
                int index = Integer.parseInt(path.getName());
                Object childObject = Array.get(queryObject, index);
                return get(children, childObject);
            } else if (Collection.class.isAssignableFrom(toUpdateClass)) {
                Collection<Object> collection = (Collection<Object>) queryObject;
                int index = Integer.parseInt(path.getName());
                Object[] objects = collection.toArray();
                // Collections are indexed in iteration order through a toArray snapshot; an index
                // out of range throws.
                return get(children, objects[index]);
            } else if (Map.class.isAssignableFrom(toUpdateClass)) {
                // key or value are accessed with an index
                int index = Integer.parseInt(path.getName());
                Map<?, ?> map = (Map<?, ?>) queryObject;
                // Tells whether the key or the value of the entry is accessed
                FieldNode mapChild = children.next();
                Set<? extends Map.Entry<?, ?>> entries = map.entrySet();
                int i = 0;
                // If index is past the last entry, no entry matches and the map itself is returned
                // by the final return.
                for (Object entry : entries) {
                    if (i == index) {
                        Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) entry;
                        // 1. The value of the entry is accessed; 2. otherwise the key is accessed
                        if (mapChild.getName().equals("value")) {
                            Object toUpdateWithoutTypedValue = mapEntry.getValue() instanceof TypedValue ? ((TypedValue) mapEntry.getValue()).getValue() : mapEntry.getValue();
                            return get(children, toUpdateWithoutTypedValue);
                        } else {
                            return get(children, mapEntry.getKey());
                        }
                    }
                    i++;
                }
            }
            else
            {
                // A fresh cursor is opened on each call and walked, counting items up to index;
                // try-with-resources closes it even on an early return.
                if(queryObject instanceof CursorIteratorProvider)
                {
                    CursorIteratorProvider cursorIteratorProvider = (CursorIteratorProvider) queryObject;
                    int index = Integer.parseInt(path.getName());
                    try {
                        try (CursorIterator cursor = cursorIteratorProvider.openCursor()) {
                            int position = 0;
                            while (cursor.hasNext()) {
                                Object nextItem = cursor.next();
                                if (position == index) {
                                    return get(children, nextItem);
                                }
                                position++;
                            }
                        }
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Reached when index is beyond the last item or an IOException was caught: the
                    // provider itself is returned.
                    return queryObject;
                }
                else
                {
                    Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());
                    if (field == null)
                        throw new RuntimeException("Invalid attribute name :'" + path.getName() + "'");
                    field.setAccessible(true);
                    Object childObject = field.get(queryObject);
                    return get(children, childObject);
                }
            }
        }
        // Reached when the path is used up, the object is null, or a map index matched no entry.
        return debugVariableResult;
    }

    /**
     * Returns the DWAccessor to be queried based on the FieldPath
     */
    public static String getDWAccessor(Iterator<FieldNode> children, Object queryObject, String suffixExpression) throws IllegalAccessException {
        // One step is appended to suffixExpression per path node; the text of each step comes from
        // DataWeaveUtils.
        String debugVariableResult = suffixExpression;
        // With an empty path the expression comes back unchanged.
        if (!children.hasNext()) {
            return debugVariableResult;
        }
        FieldNode path = children.next();
        // Unlike get, there is no null check: queryObject must be non-null while nodes remain.
        Class<?> toUpdateClass = queryObject.getClass();
        if (toUpdateClass.isArray()) {
            int index = Integer.parseInt(path.getName());
            Object childObject = Array.get(queryObject, index);
            return getDWAccessor(children, childObject, DataWeaveUtils.appendIndex(suffixExpression, index));
        } else if (Collection.class.isAssignableFrom(toUpdateClass)) {
            Collection<Object> collection = (Collection<Object>) queryObject;
            int index = Integer.parseInt(path.getName());
            Object[] objects = collection.toArray();
            return getDWAccessor(children, objects[index], DataWeaveUtils.appendIndex(suffixExpression, index));
        } else if (Map.class.isAssignableFrom(toUpdateClass)) {
            // key or value are accessed with an index
            int index = Integer.parseInt(path.getName());
            Map<?, ?> map = (Map<?, ?>) queryObject;
            // Tells whether the key or the value of the entry is accessed
            FieldNode mapChild = children.next();
            Set<? extends Map.Entry<?, ?>> entries = map.entrySet();
            int i = 0;
            for (Object entry : entries) {
                if (i == index) {
                    Map.Entry<?, ?> mapEntry = (Map.Entry<?, ?>) entry;
                    // 1. The value of the entry is accessed; 2. keys have no accessor
                    if (mapChild.getName().equals("value")) {
                        Object toUpdateWithoutTypedValue = mapEntry.getValue() instanceof TypedValue ? ((TypedValue) mapEntry.getValue()).getValue() : mapEntry.getValue();
                        // The selector is built from both the entry's key and its position i.
                        return getDWAccessor(children, toUpdateWithoutTypedValue, DataWeaveUtils.appendSelector(suffixExpression, mapEntry.getKey(), i));
                    } else {
                        return ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR;
                    }
                }
                i++;
            }
        }
        else
        {
            if(queryObject instanceof CursorIteratorProvider)
            {
                CursorIteratorProvider cursorIteratorProvider = (CursorIteratorProvider) queryObject;
                int index = Integer.parseInt(path.getName());
                try {
                    try (CursorIterator cursor = cursorIteratorProvider.openCursor()) {
                        int position = 0;
                        while (cursor.hasNext()) {
                            Object nextItem = cursor.next();
                            if (position == index) {
                                // A cursor item is addressed by the same numeric index it was
                                // reached with.
                                return getDWAccessor(children, nextItem, DataWeaveUtils.appendIndex(suffixExpression, index));
                            }
                            position++;
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // Index beyond the last item or a caught IOException: the expression built so far
                // is returned.
                return suffixExpression;
            }
            else {
                Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());
                if (field == null)
                    throw new RuntimeException("Invalid attribute name :'" + path.getName() + "'");
                field.setAccessible(true);
                Object childObject = field.get(queryObject);
                // For a plain object the field name itself becomes the selector.
                return getDWAccessor(children, childObject, DataWeaveUtils.appendSelector(suffixExpression, path.getName()));
            }
        }
        // Reached only when a map index matches no entry; the expression built up to the map is
        // returned.
        return debugVariableResult;
    }
}
