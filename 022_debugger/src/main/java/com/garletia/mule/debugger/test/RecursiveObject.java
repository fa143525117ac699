/*
 * Builds an object whose reference field points back to itself, a cycle of length one.
 */
package com.garletia.mule.debugger.test;

public class RecursiveObject {

    private final SimpleObject simpleObject;
    private RecursiveObject recursiveObject;

    public RecursiveObject(SimpleObject simpleObject, RecursiveObject recursiveObject) {
        this.simpleObject = simpleObject;
        this.recursiveObject = recursiveObject;
    }

    public static RecursiveObject create() {
        RecursiveObject result = new RecursiveObject(SimpleObject.create(), null);
        // The field is not final so create can close the cycle after construction, since the
        // constructor cannot receive the instance being built.
        result.recursiveObject = result;
        return result;
    }

    public SimpleObject getSimpleObject() {
        return simpleObject;
    }

    public RecursiveObject getRecursiveObject() {
        return recursiveObject;
    }
}
