/*
 * Bundles a name, a list, an array, a string-keyed map and a single SimpleObject into one holder
 * with final fields. create fills it with fixed sample data, and toString renders every field.
 */
package com.garletia.mule.debugger.test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexObject {

    private final String name;
    private final List<SimpleObject> objects;
    private final SimpleObject[] objectsArray;
    private final Map<String, SimpleObject> map;
    private final SimpleObject simpleObject;

    public ComplexObject(String name, List<SimpleObject> objects, SimpleObject[] objectsArray, Map<String, SimpleObject> map, SimpleObject simpleObject) {
        this.name = name;
        this.objects = objects;
        this.objectsArray = objectsArray;
        this.map = map;
        this.simpleObject = simpleObject;
    }

    public String getName() {
        return name;
    }

    public List<SimpleObject> getObjects() {
        return objects;
    }

    public Map<String, SimpleObject> getMap() {
        return map;
    }

    public SimpleObject getSimpleObject() {
        return simpleObject;
    }

    public SimpleObject[] getObjectsArray() {
        return objectsArray;
    }

    public static ComplexObject create() {

        SimpleObject simpleObject = SimpleObject.create();

        // Arrays.asList gives a fixed-size list backed by an array: set works, but add or remove
        // throws UnsupportedOperationException, and getObjects exposes this same list.
        List<SimpleObject> simpleObjects = Arrays.asList(SimpleObject.create(), SimpleObject.create(), SimpleObject.create());
        HashMap<String, SimpleObject> simpleObjectHashMap = new HashMap<String, SimpleObject>();
        simpleObjectHashMap.put("a", SimpleObject.create());
        simpleObjectHashMap.put("b", SimpleObject.create());
        simpleObjectHashMap.put("c", SimpleObject.create());
        simpleObjectHashMap.put("d", SimpleObject.create());
        // toArray with an exactly sized array fills a new array, so both fields start with the
        // same three element references, but later changes to one container do not reach the
        // other.
        return new ComplexObject("complex", simpleObjects, simpleObjects.toArray(new SimpleObject[simpleObjects.size()]), simpleObjectHashMap, simpleObject);
    }

    @Override
    public String toString() {
        // Arrays.toString is needed for the array field, which would otherwise print only its type
        // and hash, while the list and map print their elements.
        return "ComplexObject{" +
                "name='" + name + '\'' +
                ", objects=" + objects +
                ", objectsArray=" + Arrays.toString(objectsArray) +
                ", map=" + map +
                ", simpleObject=" + simpleObject +
                '}';
    }
}
