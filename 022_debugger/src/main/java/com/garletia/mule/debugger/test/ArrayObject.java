/*
 * Holds the same kind of content in both list and array form, for SimpleObject values and for
 * strings, and create builds one instance with fixed contents. The getters return the stored
 * references as they are, so changes made through them show in the object.
 */
package com.garletia.mule.debugger.test;

import java.util.ArrayList;
import java.util.List;

public class ArrayObject {

    private final List<SimpleObject> simpleObjectList;
    private final SimpleObject[] simpleObjects;
    private final String[] strings;
    private final List<String> stringList;

    public ArrayObject(List<SimpleObject> simpleObjectList, SimpleObject[] simpleObjects, String[] strings, List<String> stringList) {
        this.simpleObjectList = simpleObjectList;
        this.simpleObjects = simpleObjects;
        this.strings = strings;
        this.stringList = stringList;
    }

    public List<SimpleObject> getSimpleObjectList() {
        return simpleObjectList;
    }

    public SimpleObject[] getSimpleObjects() {
        return simpleObjects;
    }

    public String[] getStrings() {
        return strings;
    }

    public List<String> getStringList() {
        return stringList;
    }

    /**
     * The list and the array each get the result of a separate SimpleObject.create() call, and
     * both string containers hold "test" then "test2".
     */
    public static ArrayObject create() {
        List<SimpleObject> objectList = new ArrayList<SimpleObject>();
        objectList.add(SimpleObject.create());
        SimpleObject[] simpleObjects = new SimpleObject[]{SimpleObject.create()};
        String[] strings = new String[]{"test", "test2"};
        List<String> stringList = new ArrayList<String>();
        stringList.add("test");
        stringList.add("test2");
        return new ArrayObject(objectList, simpleObjects, strings, stringList);
    }
}
