// generated-own
package com.garletia.mule.datamapper.ui.graph.impl;

public class InputArgument {
  public InputArgument() { }
  public InputArgument(java.lang.String p0, java.lang.Object p1, com.garletia.mule.datamapper.ui.graph.impl.IArgumentType p2) { }
  public InputArgument(java.lang.String p0, java.lang.String p1) { }
  public InputArgument(java.lang.String p0, java.lang.String p1, com.garletia.mule.datamapper.ui.graph.impl.IArgumentType p2) { }
  public InputArgument(java.lang.String p0, java.lang.String p1, com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType p2) { }
  public java.lang.String getExpression() { return null; }
  public java.lang.String getName() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
  public java.lang.Object setExpression(java.lang.String p0) { return null; }
  public java.lang.Object setType(com.garletia.mule.datamapper.ui.graph.impl.IArgumentType p0) { return null; }
}
