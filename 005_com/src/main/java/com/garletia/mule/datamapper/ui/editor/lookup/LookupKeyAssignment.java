// generated-own
package com.garletia.mule.datamapper.ui.editor.lookup;

public class LookupKeyAssignment {
  public LookupKeyAssignment() { }
  public LookupKeyAssignment(java.lang.String p0, java.lang.Object p1) { }
  public java.lang.String getExpression() { return null; }
  public java.lang.String getName() { return null; }
  public java.lang.Object setExpression(java.lang.String p0) { return null; }
}
