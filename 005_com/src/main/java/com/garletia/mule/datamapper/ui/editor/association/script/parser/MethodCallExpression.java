// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public class MethodCallExpression implements com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpression, com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpressionContainerAware {
  public MethodCallExpression() { }
  public MethodCallExpression(java.lang.String p0) { }
  public java.util.List<com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpression> getInnerElements() { return null; }
  public java.lang.String getName() { return null; }
  public boolean isClosed() { return false; }
  public java.lang.Object setClosed(boolean p0) { return null; }
}
