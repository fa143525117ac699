/*
 * Node of a parsed script that hands itself to a visitor.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public interface IExpression {
	void visit(ExpressionVisitor visitor);
}
