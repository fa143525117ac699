// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public class BasicExpression implements com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpressionNameAware {
  public java.lang.String getName() { return null; }
}
