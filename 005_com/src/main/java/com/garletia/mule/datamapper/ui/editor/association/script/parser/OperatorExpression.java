// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public class OperatorExpression implements com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpression {
  public OperatorExpression() { }
  public OperatorExpression(java.lang.String p0) { }
}
