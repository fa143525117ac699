// generated-own
package com.garletia.mule.datamapper.ui.graph;

public class OutputArgument {
  public OutputArgument() { }
  public OutputArgument(java.lang.String p0, com.garletia.mule.datamapper.ui.graph.impl.IArgumentType p1) { }
  public OutputArgument(java.lang.String p0, com.garletia.mule.datamapper.ui.graph.impl.ObjectArgumentType p1) { }
  public java.lang.String getName() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
}
