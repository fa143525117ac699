// generated-own
package com.garletia.mule.datamapper.ui.utils;

public class Pair<T, U> {
  public Pair() { }
  public Pair(java.lang.String p0, org.mule.common.metadata.MetaDataModel p1) { }
  public Pair(org.apache.xmlbeans.SchemaGlobalElement p0, org.apache.xmlbeans.SchemaGlobalElement[] p1) { }
  public java.lang.String getLeft() { return null; }
  public org.mule.common.metadata.MetaDataModel getRight() { return null; }
}
