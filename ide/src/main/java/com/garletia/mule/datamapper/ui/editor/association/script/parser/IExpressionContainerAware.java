/*
 * Node that collects child nodes; the parser appends to the innermost open one.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public interface IExpressionContainerAware extends IExpression {
		void addChild(IExpression expression);
}
