// generated-own
package com.garletia.mule.datamapper.ui.utils;

public class ObjectHolder<T> {
  public ObjectHolder() { }
  public ObjectHolder(boolean p0) { }
  public ObjectHolder(java.lang.Boolean p0) { }
  public boolean get() { return false; }
  public boolean notNull() { return false; }
  public java.lang.Object set(boolean p0) { return null; }
  public java.lang.Object set(com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement p0) { return null; }
}
