/*
 * Double-dispatch callback with one method per node kind; a node's visit calls the method for its
 * own kind, as ScriptExpression does.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

public interface ExpressionVisitor {
	void visitBasicExpression(BasicExpression basicExpression);

	void visitMethodCall(MethodCallExpression methodCallExpression);

	void visitStringLiteral(StringLiteralExpression stringLiteralExpression);

	void visitOperatorExpression(OperatorExpression operatorExpression);

	void visitScriptExpression(ScriptExpression scriptExpression);
}
