// generated-own
package com.garletia.mule.datamapper.ui.graph.impl;

public class MappingFactory {
  public MappingFactory() { }
  public MappingFactory(java.lang.String p0, java.lang.String p1) { }
  public java.lang.String getSourceClass() { return null; }
  public java.lang.String getTargetClass() { return null; }
  public java.lang.Object setSourceClass(java.lang.String p0) { return null; }
  public java.lang.Object setTargetClass(java.lang.String p0) { return null; }
}
