// generated-own
package com.garletia.mule.datamapper.jsonschema;

public class JSONType {
  public boolean contains(java.lang.Object p0) { return false; }
  public java.lang.java.lang.String explain(java.lang.Object p0) { return null; }
  public boolean isJSONArray() { return false; }
  public boolean isJSONObject() { return false; }
  public boolean isJSONPrimitive() { return false; }
  public boolean isOptional() { return false; }
}
