package com.garletia.mule.datamapper.ui.editor.association.script.parser;

import java.util.LinkedList;
import java.util.List;

/**
 * A call of a script: the name before the parenthesis and the expressions of its arguments;
 * closed once its closing parenthesis was read.
 */
public class MethodCallExpression implements IExpressionContainerAware {
	private final String name;
	/**
	 * Arguments and operators in source order; separating commas are stored as OperatorExpression
	 * children.
	 */
	private final List<IExpression> innerElements = new LinkedList<IExpression>();
	private boolean closed;

	public MethodCallExpression(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<IExpression> getInnerElements() {
		return innerElements;
	}

	@Override
	public void addChild(IExpression expression) {
		innerElements.add(expression);
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	@Override
	public void visit(ExpressionVisitor visitor) {
		visitor.visitMethodCall(this);
	}

	@Override
	public String toString() {
		// For a closed "f(a, b)" this prints f[a, ,, b]) because the list prints its elements in
		// brackets.
		return name + innerElements + (closed ? ")" : "");
	}
}
