// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public class StringLiteralExpression implements com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpressionNameAware {
}
