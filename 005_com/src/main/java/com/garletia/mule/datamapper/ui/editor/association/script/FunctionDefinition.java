// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script;

public class FunctionDefinition {
  public FunctionDefinition() { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class<?>[] p1, java.lang.Class<java.lang.Object> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class<?>[] p1, java.lang.Object p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Boolean> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Double> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Integer> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Long> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Number> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.Object> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.lang.String> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.math.BigDecimal> p2, java.lang.String p3) { }
  public FunctionDefinition(java.lang.String p0, java.lang.Class[] p1, java.lang.Class<java.util.Date> p2, java.lang.String p3) { }
  public java.lang.String getDescription() { return null; }
  public java.lang.String getFullSignature() { return null; }
  public java.lang.String getName() { return null; }
  public java.lang.Object getReturnType() { return null; }
  public java.lang.Object getSignature() { return null; }
}
