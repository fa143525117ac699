/*
 * Node whose text is set once the parser has read all of it.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public interface IExpressionNameAware extends IExpression {
	void setName(String name);
}
