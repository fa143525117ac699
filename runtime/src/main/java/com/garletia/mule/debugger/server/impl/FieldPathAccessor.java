package com.garletia.mule.debugger.server.impl;

import com.garletia.mule.debugger.builder.ObjectFieldDefinitionFactory;
import com.garletia.mule.debugger.dto.FieldNode;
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
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows to chain objects using ref field to then
 * access the value of one of its fields chaining it through the references.
 */
public class FieldPathAccessor {

  private static final Logger logger = LoggerFactory.getLogger(FieldPathAccessor.class);

  private FieldPathAccessor() {
    // Only static helpers are offered, and the constructor throws even when it is reached by
    // reflection.
    throw new IllegalStateException("Not meant to be instanciated");
  }

  /**
   * It updates a field in an object given a field path, starting from a root object
   *
   * @param children Children of the current object
   * @param toUpdate Object to update
   * @param newValue New value to set
   * @return Optional object to return in case of the root object
   * @throws IllegalAccessException In case we don't have permissions to access the field
   */
  public static Optional<Object> update(final Iterator<FieldNode> children, Object toUpdate, Object newValue) throws IllegalAccessException
  {
    // Starts with no parent. If the root itself is a map, the rebuilt map comes back in the
    // Optional instead of being assigned.
    return update(children, toUpdate, newValue, Optional.empty(), Optional.empty());
  }

  /**
   * It updates a field in an object given a field path
   *
   * @param children    Children of the current object
   * @param toUpdate    Object to update
   * @param newValue    New value to set
   * @param parentField Parent field of the current object
   * @param parentObject Parent object of the current object
   * @return Optional object to return in case of the root object
   * @throws IllegalAccessException In case we don't have permissions to access the field
   */
  public static Optional<Object> update(final Iterator<FieldNode> children, Object toUpdate, Object newValue, Optional<Field> parentField, Optional<Object> parentObject) throws IllegalAccessException
  {
    // Each call consumes one path node, and a map level consumes a second one. An empty iterator
    // throws NoSuchElementException here.
    FieldNode path = children.next();
    // toUpdate must not be null; a null anywhere along the path throws NullPointerException here.
    Class<?> toUpdateClass = toUpdate.getClass();

    if(toUpdateClass.isArray())
    {
      // Node names for arrays and collections are decimal indexes. A non-numeric name throws
      // NumberFormatException and an out-of-range one an index exception.
      int index = Integer.parseInt(path.getName());

      if(!children.hasNext())
      {
        // Throws IllegalArgumentException if newValue does not fit the component type, for example
        // a String into an int array.
        Array.set(toUpdate, index, newValue);
      }
      else
      {
        Object childObject = Array.get(toUpdate, index);
        // The array is passed as parent with no field, so a map found below comes back in the
        // Optional and is stored back by index.
        Optional<Object> value = update(children, childObject, newValue, Optional.empty(), Optional.of(toUpdate));
        value.ifPresent(object -> Array.set(toUpdate, index, object));
      }
    }
    else if(Collection.class.isAssignableFrom(toUpdateClass))
    {
      Collection<Object> collection = (Collection<Object>) toUpdate;
      int index = Integer.parseInt(path.getName());

      if(!children.hasNext())
      {
        replaceElement(collection, index, newValue);
      }
      else
      {
        // The element is reached through a snapshot array, so a rebuilt map is put back into the
        // collection.
        Optional<Object> value = update(children, collection.toArray()[index], newValue, Optional.empty(), Optional.of(toUpdate));
        value.ifPresent(object -> replaceElement(collection, index, object));
      }
    }
    else if(Map.class.isAssignableFrom(toUpdateClass))
    {
      // For maps the first node is the position of the entry in iteration order, not a key. The
      // next node is "value" to go into the value, or any other name to target the key.
      int index = Integer.parseInt(path.getName());
      Map<Object, Object> map = (Map<Object, Object>) toUpdate;
      // The map is copied rather than changed in place, so unmodifiable maps can be edited too.
      // The LinkedHashMap keeps the original entry order.
      Map<Object, Object> newMap = new LinkedHashMap<>();
      // The second node is read before the loop, so a path that ends at the entry index throws
      // NoSuchElementException.
      FieldNode mapChild = children.next();

      Set<Entry<Object, Object>> entries = map.entrySet();
      int i  = 0;
      for(Entry<Object, Object> entry: entries)
      {
        // Each entry is copied first and the chosen one overwritten afterwards, so the copy always
        // holds every original entry.
        newMap.put(entry.getKey(), entry.getValue());

        // An index past the last entry matches nothing, and the map is rebuilt unchanged.
        if(i == index)
        {
          if(mapChild.getName().equals("value"))
          {
            if(children.hasNext())
            {
              // A TypedValue wrapper is skipped so the path continues into the wrapped object.
              Object toUpdateWithoutTypedValue = entry.getValue() instanceof TypedValue ? ((TypedValue) entry.getValue()).getValue() : entry.getValue();
              Optional<Object> value = update(children, toUpdateWithoutTypedValue, newValue, Optional.empty(), Optional.of(toUpdate));
              // Only a nested map level returns a value. It then replaces this entry, wrapped again
              // in a TypedValue of the same data type if the old value was one.
              value.ifPresent(object -> newMap.put(entry.getKey(), entry.getValue() instanceof TypedValue
                  ? new TypedValue<>(object, ((TypedValue) entry.getValue()).getDataType())
                  : object));
            }
            else
            {
              newMap.put(entry.getKey(), newValue);
            }
          }
          else
          {
            if(children.hasNext())
            {
              // The key object itself is updated in place, and the copied entry keeps pointing to
              // it.
              update(children, entry.getKey(), newValue, Optional.empty(), Optional.of(toUpdate));
            }
            else
            {
              // Later entries are not copied yet, so the renamed key keeps its position: {a=1,
              // b=2} with index 0 and newValue z gives {z=1, b=2}.
              newMap.remove(entry.getKey());
              newMap.put(newValue, entry.getValue());
            }
          }
        }
        i++;
      }

      // Below a field, the copy is assigned back into that field. At the root there is no field to
      // assign, so the caller receives it.
      if(parentField.isPresent() && parentObject.isPresent())
      {
        // The field receives the modifiable LinkedHashMap, while at the root the copy is wrapped
        // as unmodifiable.
        parentField.get().set(parentObject.get(), newMap);
      }
      else
      {
        // Also reached when the parent is an array or collection, whose caller then stores the map
        // back by position.
        return Optional.of(Collections.unmodifiableMap(newMap));
      }
    }
    else
    {
      // The node name is looked up as a field name; null means the class has no such field.
      Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());

      if(field == null)
      {
        throw new RuntimeException("Invalid attribute name :'"+ path.getName() +"'");
      }

      // Needed for private fields, which set and get would otherwise refuse with
      // IllegalAccessException.
      field.setAccessible(true);
      if(!children.hasNext())
      {
        field.set(toUpdate, newValue);
      }
      else
      {
        Object childObject = field.get(toUpdate);
        // Passes the field so a map below it can be replaced in this object.
        update(children, childObject, newValue, Optional.of(field), Optional.of(toUpdate));
      }

    }

    // Arrays, collections and fields are changed in place, so nothing is returned for them.
    return Optional.empty();

  }

  /**
   * Both branches need a modifiable collection. An unmodifiable one throws
   * UnsupportedOperationException from set or clear.
   */
  private static void replaceElement(Collection<Object> collection, int index, Object element)
  {
    // If it is a list, we can set it directly to the new index
    // Else we need to configure it as an array
    if(collection instanceof List)
    {
      ((List<Object>) collection).set(index, element);
    }
    else
    {
      // A collection with no positional set is rebuilt in iteration order with the slot
      // replaced. For a Set, an element equal to another one collapses, leaving one element
      // fewer.
      Object[] objects = collection.toArray();
      collection.clear();
      objects[index] = element;
      collection.addAll(Arrays.asList(objects));
    }
  }

  /**
   * Reads the value at the path using the same node layout as update, and changes nothing.
   */
  public static Object get(Iterator<FieldNode> children, Object queryObject) throws IllegalAccessException
  {
    // An exhausted path returns the current object. A null reached midway is returned as null
    // rather than descended.
    if(!children.hasNext() || queryObject == null)
    {
      return queryObject;
    }

    FieldNode path = children.next();
    Class<?> toUpdateClass = queryObject.getClass();

    if(toUpdateClass.isArray())
    {
      int index = Integer.parseInt(path.getName());
      Object childObject = Array.get(queryObject, index);
      return get(children, childObject);
    }
    else if(Collection.class.isAssignableFrom(toUpdateClass))
    {
      Collection<Object> collection = (Collection<Object>) queryObject;
      int index = Integer.parseInt(path.getName());

      Object[] objects = collection.toArray();
      // The index is checked against the snapshot array, so an index past the end throws
      // ArrayIndexOutOfBoundsException.
      return get(children, objects[index]);
    }
    else if(Map.class.isAssignableFrom(toUpdateClass))
    {
      int index = Integer.parseInt(path.getName());
      Map<?, ?> map = (Map<?, ?>) queryObject;
      // Maps take two nodes, the entry position and then "value" or a key selector, as in update.
      FieldNode mapChild = children.next();

      Set<? extends Entry<?, ?>> entries = map.entrySet();
      int i  = 0;
      for(Entry<?, ?> entry: entries)
      {
        // If no entry has this index the loop ends, and the map itself is returned below.
        if(i == index)
        {
          if(mapChild.getName().equals("value"))
          {
            Object toUpdateWithoutTypedValue = entry.getValue() instanceof TypedValue ? ((TypedValue<?>) entry.getValue()).getValue() : entry.getValue();
            return get(children, toUpdateWithoutTypedValue);
          }
          else
          {
            return get(children, entry.getKey());
          }
        }
        i++;
      }
    }
    else if(queryObject instanceof CursorIteratorProvider)
    {
      // This branch is tried only after arrays, collections and maps, so a provider that is also a
      // Collection is handled as a Collection.
      CursorIteratorProvider cursorIteratorProvider = (CursorIteratorProvider) queryObject;
      int index = Integer.parseInt(path.getName());
      // A fresh cursor is opened and walked from the start on every call, so reaching index n
      // reads n+1 items. The cursor is closed on exit.
      try (CursorIterator cursor = cursorIteratorProvider.openCursor()) {
        int position = 0;

        // If the cursor runs out before the index, or opening it fails, the provider itself is
        // returned below.
        while (cursor.hasNext())
        {
          Object nextItem = cursor.next();
          if (position == index) {
            return get(children, nextItem);
          }
          position++;
        }
      } catch (IOException e) {
        logger.error("Error while opening cursor", e);
      }
    }
    else
    {
      Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());

      if(field == null)
      {
        throw new RuntimeException("Invalid attribute name :'"+ path.getName() +"'");
      }

      field.setAccessible(true);
      Object childObject = field.get(queryObject);
      return get(children, childObject);
    }

    // Reached when a map or cursor index found nothing. The current object is returned and any
    // remaining nodes are left unread.
    return queryObject;
  }


  /**
   * Walks the same path as get while building a DataWeave selector expression for the reached
   * value, starting from suffixExpression.
   */
  public static String getDWAccessor(Iterator<FieldNode> children, Object queryObject, String suffixExpression) throws IllegalAccessException
  {
    // An exhausted path returns the expression built so far; for an empty path that is
    // suffixExpression unchanged.
    if(!children.hasNext())
    {
      return suffixExpression;
    }

    FieldNode path = children.next();
    // Unlike get, there is no null check, so a null reached before the path ends throws
    // NullPointerException.
    Class<?> toUpdateClass = queryObject.getClass();

    if(toUpdateClass.isArray())
    {
      int index = Integer.parseInt(path.getName());
      Object childObject = Array.get(queryObject, index);
      // The index is appended before descending, so the expression grows in path order.
      return getDWAccessor(children, childObject, DataWeaveUtils.appendIndex(suffixExpression, index));
    }
    else if(Collection.class.isAssignableFrom(toUpdateClass))
    {
      Collection<Object> collection = (Collection<Object>) queryObject;
      int index = Integer.parseInt(path.getName());

      Object[] objects = collection.toArray();
      return getDWAccessor(children, objects[index], DataWeaveUtils.appendIndex(suffixExpression, index));
    }
    else if(Map.class.isAssignableFrom(toUpdateClass))
    {
      int index = Integer.parseInt(path.getName());
      Map<?, ?> map = (Map<?, ?>) queryObject;
      FieldNode mapChild = children.next();

      Set<? extends Entry<?, ?>> entries = map.entrySet();
      int i  = 0;
      for(Entry<?, ?> entry: entries)
      {
        if(i == index)
        {
          if(mapChild.getName().equals("value"))
          {
            Object toUpdateWithoutTypedValue = entry.getValue() instanceof TypedValue ? ((TypedValue<?>) entry.getValue()).getValue() : entry.getValue();
            // The selector is built from both the entry key and its position i. The value is
            // unwrapped from TypedValue as in get.
            return getDWAccessor(children, toUpdateWithoutTypedValue, DataWeaveUtils.appendSelector(suffixExpression, entry.getKey(), i));
          }
          else
          {
            // A map key cannot be addressed by a selector, so a key path yields the null accessor.
            return ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR;
          }
        }
        i++;
      }
    }
    else if(queryObject instanceof CursorIteratorProvider)
    {
      CursorIteratorProvider cursorIteratorProvider = (CursorIteratorProvider) queryObject;
      int index = Integer.parseInt(path.getName());
      try (CursorIterator cursor = cursorIteratorProvider.openCursor()) {
        int position = 0;

        while (cursor.hasNext())
        {
          Object nextItem = cursor.next();
          if (position == index) {
            return getDWAccessor(children, nextItem, DataWeaveUtils.appendIndex(suffixExpression, index));
          }
          position++;
        }
      } catch (IOException e) {
        logger.error("Error while opening cursor", e);
      }
    }
    else
    {
      Field field = ReflectionUtils.searchField(toUpdateClass, path.getName());

      if(field == null)
      {
        throw new RuntimeException("Invalid attribute name :'"+ path.getName() +"'");
      }

      field.setAccessible(true);
      Object childObject = field.get(queryObject);
      // Fields are selected by their Java field name, the same name used for the lookup.
      return getDWAccessor(children, childObject, DataWeaveUtils.appendSelector(suffixExpression, path.getName()));
    }

    // Reached when a map or cursor index found nothing; the expression built so far is returned.
    return suffixExpression;
  }



}
